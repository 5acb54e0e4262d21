/*
 * Timer task that briefly bumps one column of the OptionsScreen offsets table. Its first run adds
 * 2 to the offset row matching the selected option, its second run subtracts 2, and its third run
 * tears down the screen's scroll timer. BookCanvas.started stays false from construction until
 * that third run. The selection maps to offset rows as 0→5, 1→3, 2→1, 3→2, 4→4, 5→0 and 13→6. Any
 * other selection changes nothing, but the step still advances and the screen still repaints.
 */
package dalleto.com;

import java.util.TimerTask;

final class ColumnShiftTask extends TimerTask {
    private final OptionsScreen board;
    /**
     * Counts down 2, 1, 0: runs at 2 and 1 move the offset, and the run at 0 cleans up.
     */
    private int step;
    /**
     * Index into the second dimension of the offsets table, taken from the constructor's rowIndex
     * argument.
     */
    private int column;

    public ColumnShiftTask( OptionsScreen grid, int rowIndex ) {
        board = grid;
        // Cleared here and restored only by the step-0 run.
        BookCanvas.started = false;
        column = rowIndex;
        step = 2;
    }

    public final void run() {
        switch (step) {
            case 2:
                switch (OptionsScreen.getSelectedRow( board )) {
                    case 0:
                        OptionsScreen.getOffsets( board )[5][column] = OptionsScreen.getOffsets( board )[5][column] + 2;
                        break;
                    case 1:
                        OptionsScreen.getOffsets( board )[3][column] = OptionsScreen.getOffsets( board )[3][column] + 2;
                        break;
                    case 2:
                        OptionsScreen.getOffsets( board )[1][column] = OptionsScreen.getOffsets( board )[1][column] + 2;
                        break;
                    case 3:
                        OptionsScreen.getOffsets( board )[2][column] = OptionsScreen.getOffsets( board )[2][column] + 2;
                        break;
                    case 4:
                        OptionsScreen.getOffsets( board )[4][column] = OptionsScreen.getOffsets( board )[4][column] + 2;
                        break;
                    case 5:
                        OptionsScreen.getOffsets( board )[0][column] = OptionsScreen.getOffsets( board )[0][column] + 2;
                        break;
                    case 13:
                        OptionsScreen.getOffsets( board )[6][column] = OptionsScreen.getOffsets( board )[6][column] + 2;
                        break;
                }
                step--;
                OptionsScreen.getCanvas( board ).repaint();
                break;
            case 1:
                // The selected row is read again at this run, so the -2 lands on whichever row the
                // current selection maps to.
                switch (OptionsScreen.getSelectedRow( board )) {
                    case 0:
                        OptionsScreen.getOffsets( board )[5][column] = OptionsScreen.getOffsets( board )[5][column] - 2;
                        break;
                    case 1:
                        OptionsScreen.getOffsets( board )[3][column] = OptionsScreen.getOffsets( board )[3][column] - 2;
                        break;
                    case 2:
                        OptionsScreen.getOffsets( board )[1][column] = OptionsScreen.getOffsets( board )[1][column] - 2;
                        break;
                    case 3:
                        OptionsScreen.getOffsets( board )[2][column] = OptionsScreen.getOffsets( board )[2][column] - 2;
                        break;
                    case 4:
                        OptionsScreen.getOffsets( board )[4][column] = OptionsScreen.getOffsets( board )[4][column] - 2;
                        break;
                    case 5:
                        OptionsScreen.getOffsets( board )[0][column] = OptionsScreen.getOffsets( board )[0][column] - 2;
                        break;
                    case 13:
                        OptionsScreen.getOffsets( board )[6][column] = OptionsScreen.getOffsets( board )[6][column] - 2;
                        break;
                }
                step--;
                OptionsScreen.getCanvas( board ).repaint();
                break;
            case 0:
                // The task reference is cleared first. The timer is fetched and cancelled before
                // its field is nulled, since clearing the field first would leave nothing to
                // cancel.
                OptionsScreen.clearScrollTask( board, null );
                OptionsScreen.getScrollTimer( board ).cancel();
                OptionsScreen.clearScrollTimer( board, null );
                BookCanvas.started = true;
                break;
        }
    }
}
