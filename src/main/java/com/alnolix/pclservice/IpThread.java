package com.alnolix.pclservice;

/**
 * Lives as long as the link: hands the bytes that BluetoothThread received to the service, and
 * tells the service when the link is up and when it is down.
 */
class IpThread extends Thread {
    private final BluetoothService bluetoothService;

    IpThread(BluetoothService bluetoothService) {
        super("IpThread");
        this.bluetoothService = bluetoothService;
    }

    @Override
    public void run() {
        bluetoothService.mLatch.countDown();
        bluetoothService.onLinkChanged(true);
        try {
            while (true) {
                bluetoothService.onBytesReceived(bluetoothService.mIpRxQueue.take());
            }
        } catch (InterruptedException e) {
            PclService.PclLog.d("PCLSERVICELIB_2.2.01", "IpThread: Ended");
        } finally {
            bluetoothService.mIpRxQueue.clear();
            bluetoothService.IpTxQueue.clear();
            bluetoothService.onLinkChanged(false);
        }
    }

    void cancel() {
        interrupt();
    }
}
