/*
 * Wraps the default Bluetooth adapter so an app can find, pair with and exchange bytes with a
 * remote device over an RFCOMM serial-port socket. SearchBluetooth either runs discovery behind a
 * progress dialog or lists bonded devices. BoundDevice pairs by MAC address through
 * BluetoothHelper. connect opens the socket and keeps its input and output streams, which the
 * SendData and ReceiveData overloads then use. The connected flag and the discovery-finished flag
 * are volatile because the discovery worker Runnable polls one of them and several methods set
 * them.
 */
package ixvodor.com.cn;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Bluetooth {
	public enum chkType { Search, Bound }
	public enum charsetType{ GB2312, GBK, UTF8 }

	/**
	 * Well-known Serial Port Profile UUID, which connect uses to create the RFCOMM socket.
	 */
	protected final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	/**
	 * SearchBluetooth returns this same instance on every call, so a caller's reference sees later
	 * refills.
	 */
	private List<BluetoothDevice> lstDevices = new ArrayList<BluetoothDevice>();

	private final BluetoothAdapter btAdapt;
	private BluetoothDevice btDev;
	private BluetoothSocket btSocket;
	/**
	 * Stop signal polled by _discoveryWorkder every 100 ms; connect, the dialog's dismiss listener
	 * and the setter raise it.
	 */
	private volatile boolean _discoveryFinished;
	private Handler myHandler = new Handler();
	private OutputStream outStream = null;
	private InputStream inStream = null;

	protected byte mInputMode;
	protected byte mOutputMode;
	/**
	 * connect and close keep this in step with the socket; set_isConnect overrides it without
	 * touching the socket.
	 */
	private volatile boolean isconnect;

	public Bluetooth() {
		btAdapt = BluetoothAdapter.getDefaultAdapter();
	}

	public Boolean isConnect() {
		return isconnect;
	}

	public void set_isConnect(boolean connected) {
		this.isconnect = connected;
	}

	/**
	 * getDefaultAdapter returns null on hardware without Bluetooth, so this is false there.
	 */
	public Boolean hasAdapter() {
		if (btAdapt == null) {
			return false;
		} else {
			return true;
		}
	}

	public BluetoothAdapter adapter() {
		return btAdapt;
	}

	public boolean is_discoveryFinished() {
		return _discoveryFinished;
	}

	public void set_discoveryFinished(boolean _discoveryFinished) {
		this._discoveryFinished = _discoveryFinished;
	}

	/**
	 * Search shows a progress dialog while discovery runs; any other type fills lstDevices with the
	 * bonded devices, replacing those of an earlier call.
	 */
	public List<BluetoothDevice> SearchBluetooth(Context context, chkType type) {
		try {
			if (hasAdapter()) {
				if (!btAdapt.isEnabled()) {
					// enable only starts turning the radio on, so the adapter may not be on yet
					// when the branch below runs.
					btAdapt.enable();
				}
				switch (type) {
					case Search:
						// A search after an earlier one, or after connect(), runs until it is stopped again.
						_discoveryFinished = false;
						AsyncProgress.indeterminate(
								context,
								myHandler,
								"正在搜索...",
								_discoveryWorkder,
								new DialogInterface.OnDismissListener() {
									public void onDismiss(DialogInterface dialog) {
										// Cancels repeatedly until discovery has really stopped,
										// then raises the flag so the worker loop ends too.
										while (btAdapt.isDiscovering()) {
											btAdapt.cancelDiscovery();
										}
										_discoveryFinished = true;
									}
								}, true);
						break;
					default:
						// Reached for Bound.
						Set<BluetoothDevice> objlist = btAdapt.getBondedDevices();
						lstDevices.clear();
						for (BluetoothDevice device : objlist) {
							lstDevices.add(device);
						}
						break;
				}
			}
		} catch (Exception ex) {
			ex.getCause();
		}
		return lstDevices;
	}

	/**
	 * Starts discovery and then blocks, polling the flag, until it is raised; only then does it
	 * cancel discovery and return.
	 */
	private Runnable _discoveryWorkder = new Runnable() {
		public void run() {
			btAdapt.startDiscovery();
			while (true) {
				if (_discoveryFinished) {
					btAdapt.cancelDiscovery();
					break;
				}
				try {
					// An interrupt is swallowed, so only the flag ends the loop.
					Thread.sleep(100);
				} catch (InterruptedException ex) {
				}
			}
		}
	};

	/**
	 * Only a failure replaces the initial message. A true createBond result counts as success
	 * without waiting for the bond state to change.
	 */
	public String BoundDevice(String address) {
		if (btAdapt != null) {
			btAdapt.cancelDiscovery();
		}

		// The check expects upper-case hex in the form 00:11:22:AA:BB:CC, so 00:11:22:aa:bb:cc
		// fails here.
		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			return "获取远程蓝牙设备Mac地址失败！";
		}

		btDev = btAdapt != null ? btAdapt.getRemoteDevice(address) : null;
        if (btDev == null) {
			return "创建远程蓝牙设备对象失败！";
		}
		String remsg = "";

        try {
            int reInt = btDev.getBondState();
            if (reInt != BluetoothDevice.BOND_BONDED) {
                boolean rebool = BluetoothHelper.createBond(btDev);
                if (!rebool) {
                    remsg = "配对打印机失败！";
                }
            }
        } catch (Exception e) {
            System.out.println(e);
            remsg = "系统异常，配对蓝牙设备请求失败！";
        }
		return remsg;
	}

	public boolean connect(String address)
	{
		boolean rebool = true;
		UUID uuid;

		// Raising the flag stops a running discovery worker, and discovery is cancelled because an
		// ongoing scan slows RFCOMM connections.
		set_discoveryFinished(true);

		if (btAdapt != null) {
			btAdapt.cancelDiscovery();
		}

		if (BluetoothAdapter.checkBluetoothAddress(address)) {
			btDev = btAdapt != null ? btAdapt.getRemoteDevice(address) : null;
			try {
				// A link to another device is closed first. When already connected to this device, no
				// new socket is opened and the call reports success.
				if (isconnect && !btSocket.getRemoteDevice().getAddress().equals(address)) {
					close();
				}
				if (!isconnect) {
					if (btDev != null) {
						uuid = UUID.fromString(SPP_UUID);
						btSocket = btDev.createRfcommSocketToServiceRecord(uuid);
						// Blocks until the link is up or throws, which sends control to the catch
						// below.
						btSocket.connect();
						outStream = btSocket.getOutputStream();
						inStream = btSocket.getInputStream();
						System.out.println("连接成功！");
					} else {
						rebool = false;
					}
				}
			} catch (Exception e) {
				rebool = false;
				System.out.println("连接失败，原因：" + e);
			}
		} else {
			rebool = false;
		}

		// Closing on any failure drops an earlier link too, so a failed connect to a new address
		// leaves nothing connected.
		if (!rebool) {
			close();
		}

		isconnect = rebool;
		return rebool;
	}

	public void close() {
		// Cleared first so the state reads disconnected even if a close below throws.
		isconnect = false;
		try {
			if (btSocket != null) {
				btSocket.close();
			}
			if (inStream != null) {
				inStream.close();
			}
			if (outStream != null) {
				outStream.close();
			}
		} catch (Exception ioe) {
			System.out.println("关闭连接失败，原因：" + ioe);
		}
	}

	/**
	 * Returns the byte count from InputStream.read, which blocks until data arrives, or -1 at end
	 * of stream, when never connected, or on error.
	 */
	public int ReceiveData(byte[] buffer) {
		int result = 0;
		try {
			if (inStream != null) {
				result = inStream.read(buffer);
			} else {
				result = -1;
			}
		} catch (Exception e) {
			result = -1;
			System.out.println("接收信息失败，原因：" + e);
		}
		return result;
	}

	/**
	 * Returns buffer.length after the whole array is written, or -1.
	 */
	public int SendData(byte[] buffer) {
		int result = 0;
		try {
			if (outStream != null) {
				outStream.write(buffer);
				result = buffer.length;
			} else {
				result = -1;
			}
		} catch (Exception e) {
			result = -1;
			System.out.println("发送信息失败，原因：" + e);
		}
		return result;
	}

	/**
	 * Returns "ok" after writing, a fixed message when no stream exists, or the exception text.
	 * The charset sets the byte count: "AB" is 2 bytes in every choice, while one Chinese
	 * character is 2 bytes in GBK and 3 in UTF-8.
	 */
	public String SendData(String sendStr, charsetType type) {
		try {
			if (outStream != null) {
				String charset = "";
				switch (type) {
					case GB2312:
						charset = "GB2312";
						break;
					case GBK:
						charset = "GBK";
						break;
					default:
						charset = "UTF-8";
						break;
				}
				byte[] buffer = sendStr.getBytes(charset);
				outStream.write(buffer);
				int len = buffer.length;
				if (len < 0) {
					return "连接打印机失败!";
				}
			} else {
				return "打印失败，请稍后再操作！";
			}
			return "ok";
		} catch (Exception e) {
			System.out.println("发送打印信息失败，原因：" + e);
			return e.toString();
		}
	}

	public int ReceiveData(String sendStr, charsetType type) {
		int result = 0;
		try {
			if (inStream != null) {
				String charset = "";
				switch (type) {
					case GB2312:
						charset = "GB2312";
						break;
					case GBK:
						charset = "GBK";
						break;
					default:
						charset = "UTF-8";
						break;
				}
				// sendStr only sizes the scratch array; the bytes read are not handed back, only
				// their count.
				byte[] buffer = sendStr.getBytes(charset);
				result = inStream.read(buffer);
			} else {
				result = -1;
			}
		} catch (Exception e) {
			result = -1;
			System.out.println("接收信息失败，原因：" + e);
		}
		return result;
	}
}
