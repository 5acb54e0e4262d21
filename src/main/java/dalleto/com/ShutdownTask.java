/*
 * Runnable that calls BluetoothSender.sendFile for its owner and discards any exception thrown.
 */
package dalleto.com;

final class ShutdownTask implements Runnable
{

    private final BluetoothSender owner;

    ShutdownTask(BluetoothSender bluetoothsender)
    {
        owner = bluetoothsender;
    }

    public final void run()
    {
        try
        {
            BluetoothSender.sendFile(owner);
        }
        catch(Exception exception) { }
    }
}
