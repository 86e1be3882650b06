package com.aldenor.orpheodroidui.menu;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.Connection;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Manage the sending of the keycode value by UDP.
 * The IP address is defined in the translation files and the port number in the resources.
 */
public class SendValueByUDP extends AsyncTask<String, Integer, Integer> {
	/**
	 * The keycode is fixed at construction; doInBackground ignores its arguments.
	 */
	private String stopKeycode;
	private Context mContext;
	
	public SendValueByUDP(Context c, String value) {
		super();
		stopKeycode = value;
		mContext = c;
		 Log.e("DEBUG", "SendValueByUDP");
	}
    @Override
    protected Integer doInBackground(String... params) {
        DatagramSocket ds = null;
        DatagramPacket dp = null;
        Log.e("DEBUG", "doInBackground");
		InetAddress addr = null;
		try {
			// A value containing "broadcast" targets the Wi-Fi subnet broadcast address. Any other
			// value is resolved as a host. If resolution fails, addr stays null.
			if (TranslationManager.getInstance(mContext).getTranslationForDefaultLocale("neo_udp_triggering_ip").contains("broadcast")) {
				addr = getBroadcastAddress();
			} else {
				addr = InetAddress.getByName(TranslationManager.getInstance(mContext).getTranslationForDefaultLocale("neo_udp_triggering_ip"));
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        int port = mContext.getResources().getInteger(R.integer.neo_upd_triggering_port); // Port UDP

        // The keycode is sent five times, 200 ms apart, with a new socket for each attempt because
        // each socket is closed after its send.
        for (int number = 5; number > 0; number--) {
        	try {
        		ds = new DatagramSocket();
                ds.setSoTimeout(1000);
                // The payload is the keycode's bytes in the platform default charset.
                dp = new DatagramPacket(stopKeycode.getBytes(), stopKeycode.length(), addr, port);
                ds.setBroadcast(true);
                ds.setReuseAddress(true);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
        	
			// Send data.
			if(Connection.isWifiConnected(mContext)) {
	            try {
	    			Log.e("DEBUG", " !!! send "+stopKeycode+" via udp");
		    		ds.send(dp);
		        } catch(SocketException se){
		        	Log.e("DEBUG", "Socket Exception");
		        	se.printStackTrace();
		        } catch (SocketTimeoutException ste){
		        	Log.e("DEBUG", "Socket Timeout Exception");
		        	ste.printStackTrace();
		        } catch (Exception e) {
		        	e.printStackTrace();
		        } finally {
		            if (ds != null) {
		                ds.close();
		            }
		        }
			} else if (ds != null) {
				ds.close();
			}
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
		// The result is always null.
		return null;
	}
	
	/**
	 * Calculates and retrieves the broadcast address. Only works on Android devices. We have to use wifi manager
	 * and DhcpInfo to get our subnet and extract the broadcast address from it.
	 * 
	 * @return The broadcast address of the current device used to send udp broadcast messages.
	 * @throws IOException
	 */
	InetAddress getBroadcastAddress() throws IOException {
		// We have to use wifi manager and DhcpInfo to get our subnet and extract broadcast address from it.
	    WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
	    DhcpInfo dhcp = wifi.getDhcpInfo();

	    // DhcpInfo holds the first octet in the lowest byte. For example, ip 0x1701A8C0 and mask
	    // 0x00FFFFFF give 0xFF01A8C0. The loop then reads the lowest byte first, giving
	    // 192.168.1.255.
	    int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
	    byte[] quads = new byte[4];
	    for (int k = 0; k < 4; k++)
	      quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
	    return InetAddress.getByAddress(quads);
	  }
}
