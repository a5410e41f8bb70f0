/*
 * Robolectric tests drive the Bluetooth wrapper and BluetoothHelper against the LabelPrinter
 * shadow, which @Config installs for every BluetoothDevice. JUnit builds a new instance per test,
 * so each test gets its own Bluetooth object and the shadow of the one device at MAC. Searches run
 * on a worker thread and post to the paused main looper, so tests poll with waitFor and idle the
 * looper before asserting.
 */
package ixvodor.com.cn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import printer.LabelPrinter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LabelPrinter.class)
public class BluetoothTest {
	private static final String MAC = "00:11:22:33:44:55";
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final BluetoothDevice device = adapter.getRemoteDevice(MAC);
	private final LabelPrinter printer = Shadow.extract(device);
	private final Bluetooth bluetooth = new Bluetooth();

	@Test
	public void listsThePairedDevices() {
		// With this single bonded device, the Bound search must return a one-element list holding
		// exactly it.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		assertEquals(Collections.singletonList(device),
				bluetooth.SearchBluetooth(RuntimeEnvironment.getApplication(), Bluetooth.chkType.Bound));
		assertTrue(bluetooth.hasAdapter());
		// The flag is set before a new Bluetooth is built; the field's instance was built while
		// support was still on.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertFalse(new Bluetooth().hasAdapter());
	}

	@Test
	public void searchDiscoversUnderADialogUntilItIsCancelled() throws Exception {
		// The search shows a dialog, so its context is an Activity driven through setup() rather
		// than the application.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		bluetooth.SearchBluetooth(activity, Bluetooth.chkType.Search);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("正在搜索...", shadowOf(dialog).getMessage());
		assertTrue(dialog.isShowing() && dialog.isIndeterminate() && shadowOf(dialog).isCancelable());
		// Discovery starts on a worker, so it is polled for before the assertion.
		waitFor(adapter::isDiscovering);
		assertTrue(adapter.isDiscovering());

		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(bluetooth.is_discoveryFinished());
		assertFalse(adapter.isDiscovering());

		// A second search runs as the first did.
		bluetooth.SearchBluetooth(activity, Bluetooth.chkType.Search);
		waitFor(adapter::isDiscovering);
		assertTrue(adapter.isDiscovering());
		ShadowDialog.getLatestDialog().cancel();
	}

	@Test
	public void connectEndsTheSearchAndTheDialogCloses() throws Exception {
		bluetooth.SearchBluetooth(Robolectric.buildActivity(Activity.class).setup().get(), Bluetooth.chkType.Search);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(adapter::isDiscovering);

		assertTrue(bluetooth.connect(MAC));
		// Nothing here cancels the dialog; connect alone must lead to its dismissal, which is
		// posted and so waited for.
		waitFor(() -> !dialog.isShowing());
		assertFalse(dialog.isShowing());
		assertFalse(adapter.isDiscovering());
	}

	@Test
	public void pairsADevice() {
		// An address that is not a MAC and a MAC whose bond request the device refuses yield
		// different messages.
		assertEquals("获取远程蓝牙设备Mac地址失败！", bluetooth.BoundDevice("printer"));
		assertEquals("配对打印机失败！", bluetooth.BoundDevice(MAC));

		printer.setCreatedBond(true);
		assertEquals("", bluetooth.BoundDevice(MAC));
		assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
		// A bonded device gets no new request, which this device would now refuse.
		printer.setCreatedBond(false);
		assertEquals("", bluetooth.BoundDevice(MAC));
	}

	@Test
	public void opensAndClosesALink() throws Exception {
		// A malformed address fails without leaving a link.
		assertFalse(bluetooth.connect("printer"));
		assertFalse(bluetooth.isConnect());

		assertTrue(bluetooth.connect(MAC));
		assertTrue(bluetooth.isConnect());
		// Connecting to another device opens a link to it.
		BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
		assertTrue(bluetooth.connect(other.getAddress()));
		bluetooth.SendData(new byte[] {'N'});
		// The byte reaches the second device's shadow, not the first one's.
		assertEquals("N", ((LabelPrinter) Shadow.extract(other)).received());
		bluetooth.close();
		assertFalse(bluetooth.isConnect());
	}

	@Test
	public void sendsBytesAndEncodedText() throws Exception {
		// Without a link, the byte send reports -1 and the text send a message.
		assertEquals(-1, bluetooth.SendData(new byte[] {'N'}));
		assertEquals("打印失败，请稍后再操作！", bluetooth.SendData("N", Bluetooth.charsetType.GBK));

		bluetooth.connect(MAC);
		assertEquals(2, bluetooth.SendData(new byte[] {'N', '\r'}));
		assertEquals("ok", bluetooth.SendData("中文", Bluetooth.charsetType.GB2312));
		assertEquals("ok", bluetooth.SendData("中文", Bluetooth.charsetType.GBK));
		assertEquals("ok", bluetooth.SendData("中文", Bluetooth.charsetType.UTF8));
		// The four sends arrive in order on one link; the expected hex pins the exact bytes each
		// charset produced.
		assertEquals("4e0dd6d0cec4d6d0cec4e4b8ade69687", hex(printer.received().getBytes("GBK")));
	}

	@Test
	public void receivesBytes() throws Exception {
		assertEquals(-1, bluetooth.ReceiveData(new byte[4]));
		assertEquals(-1, bluetooth.ReceiveData("中", Bluetooth.charsetType.UTF8));

		bluetooth.connect(MAC);
		printer.reply("OK\r".getBytes());
		byte[] buffer = new byte[8];
		// The result is the 3 bytes replied, not the 8 the buffer can hold.
		assertEquals(3, bluetooth.ReceiveData(buffer));
		assertEquals("OK\r", new String(buffer, 0, 3));
		printer.reply("abcdef".getBytes());
		// 3 is the UTF-8 length of the one character, not the 6 bytes replied.
		assertEquals(3, bluetooth.ReceiveData("中", Bluetooth.charsetType.UTF8));
	}

	@Test
	public void unpairsAndSetsAPin() throws Exception {
		printer.setCreatedBond(true);
		// Bonding first gives removeBond a bond to remove; afterwards the state is back to
		// BOND_NONE.
		BluetoothHelper.createBond(device);
		assertTrue(BluetoothHelper.removeBond(device));
		assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());

		assertTrue(BluetoothHelper.setPin(device, "1234"));
		assertArrayEquals("1234".getBytes(), printer.getPin());
		assertFalse(BluetoothHelper.setPin(null, "1234"));
	}

	/** Lets the search worker run, with the main looper idled, until the condition holds or 5 s pass. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each 50 ms sleep, at most 100 times; on timeout the
		// method just returns, so callers assert the condition again afterwards.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			// Posts from worker threads to the main looper run only when it is idled.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			// The format gives each byte unsigned as two digits, so (byte) -42 becomes d6.
			text.append(String.format("%02x", b));
		}
		return text.toString();
	}
}
