/*
 * Runnable that calls BluetoothSender.startInquiry for its owner and discards any exception
 * thrown.
 */
package dalleto.com;

final class StartupTask2 implements Runnable
{

    private final BluetoothSender owner;

    StartupTask2(BluetoothSender bluetoothsender)
    {
        owner = bluetoothsender;
    }

    public final void run()
    {
        try
        {
            BluetoothSender.startInquiry(owner);
        }
        catch(Exception exception) { }
    }
}
