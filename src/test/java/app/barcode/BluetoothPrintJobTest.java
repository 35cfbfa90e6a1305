package app.barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BluetoothLabelPrinter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrintJobTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void queriesNameAddressAndSizeAndResets() {
        BluetoothLabelPrinter printer = new BluetoothLabelPrinter("DC:0D:30:12:34:56", "T50 Plus", folder.getRoot());
        Transport link = new Transport();
        assertTrue(link.connect(printer.switchOn(RuntimeEnvironment.getApplication())));
        BluetoothPrintJob job = new BluetoothPrintJob();
        job.setLink(link);

        assertEquals("T50 Plus", job.readDeviceName());
        assertTrue(job.readStatus(job.ackCode));
        assertArrayEquals(new byte[]{0x56, 0x34, 0x12, 0x30}, job.printer.address);
        assertEquals(30.0f, job.printer.height, 0.001f);
        job.sendReset();
        assertEquals(job.cmdReset, job.receiveBuffer[7]);

        // Only the status reply is accepted by readStatus, and nothing is read once the link is closed.
        assertFalse(job.readStatus(job.cmdQueryName));
        link.close();
        assertEquals("", job.readDeviceName());
    }
}
