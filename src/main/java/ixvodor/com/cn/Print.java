/*
 * Builds printer command strings for several label layouts and sends them over Bluetooth to a
 * bonded printer whose name contains a fixed substring. Each template method first calls
 * PrinterConnect, which finds that device, stores it in the protected fields and probes the shared
 * Bluetooth helper until it answers "ok". The method then maps the int result (1 connected, 0 gave
 * up, 2 not paired, 3 exception) to a Chinese message. On 1 it appends an "N\r" line, then heading
 * and value text commands at fixed coordinates, and ends with "W1\r" before one GBK send. Field
 * values pass through autoSplit so that each row fits a measured pixel width.
 */
package ixvodor.com.cn;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Drives a label printer whose paired name contains "IXVODOR" over Bluetooth. Every print method
 * reconnects first and returns a user-facing message rather than throwing.
 */
public class Print  {
	
	/**
	 * 设备的MAC地址
	 */
	protected String  deviceMask ="" ;
	
	/**
	 * 已配对
	 */
	protected  boolean chkBounded = false;
	
	/**
	 * One helper is kept for the object's lifetime. PrinterConnect closes and reconnects it, the
	 * print methods close it when an exception escapes, and Close releases it.
	 */
	protected  Bluetooth bluetooth = new Bluetooth();
	
	/**
	 * 蓝牙
	 */
	protected BluetoothDevice  bdtemp = null;
	
	
	/**
	 * 是否连接
	 */
	protected boolean chkConneted = false;
	
	/**
	 * 关闭打印机占用的端口
	 */
	public void Close(){
		// Only the link is closed. bdtemp, deviceMask and the flags keep their values, and the
		// next print call reopens the link through PrinterConnect's probe loop.
		bluetooth.close();
	}
	/**
	 * 打印机连接
	 */
	public int PrinterConnect ()
	{
		// Every failure in the scan or probe loop ends in result 3. For example, getDefaultAdapter
		// returns null on hardware without Bluetooth, and a bonded device can report a null name;
		// both throw here and are caught below.
		try {
	             // 得到本地蓝牙适配器的一个对象实例
	        BluetoothAdapter  btAdapt = BluetoothAdapter.getDefaultAdapter();
	        // Only devices already paired in the phone settings are scanned; no discovery is
	        // started, so an unpaired printer gives result 2.
	        Set<BluetoothDevice> objlist= btAdapt.getBondedDevices();
	        chkBounded = false;
	        
	         //遍历已经配对的设备
	         Iterator<BluetoothDevice> iterator = objlist.iterator();
	         // The first bonded device whose name matches wins, in the set's iteration order; with
	         // two matching printers, which one is used is not fixed.
	         while (iterator.hasNext())
	         {
	        	 BluetoothDevice device = iterator.next();
	             String deviceName = device.getName();
	            
	             //找到名称含WEWIN的设备
		         if (deviceName.indexOf("IXVODOR") >= 0)
		         {
		             // chkBounded is cleared on each call, so a later call that finds no match
		             // reports the printer as unpaired.
		             chkBounded = true;
		             // bdtemp and deviceMask are overwritten on each successful match; deviceMask
		             // is the address that connect uses in the retry loop below.
		             bdtemp= device;
		             deviceMask = device.getAddress();
		             break;
		         }
	         }
	         //已配对成功
	         if (chkBounded)
	         {
	        	 //连接打印机
	        	 int connetcount = 100;
	             // Each attempt probes before reconnecting. The first probe therefore goes over
	             // whatever link survives from an earlier call, and only a failed probe triggers
	             // close and connect. Up to 100 probes are made.
	             while (connetcount > 0)
	             {
	            	 //重新连接
	            	 String msg = bluetooth.SendData("N\r", Bluetooth.charsetType.GBK);
	            	 // Connected as soon as a probe's reply equals "ok"; any other reply counts as
	            	 // a failed attempt.
	            	 if(msg == "ok" ){return  1;}
	            	 // A link that fails the probe is closed, so that connect opens a new one.
	            	 bluetooth.close();
	            	 bluetooth.connect( deviceMask);
	                 connetcount--;
	             }
	             // All 100 probes failed.
	             return 0;
	         }
	         // No bonded device name matched, so the printer is treated as unpaired.
	         return 2;
		} catch (Exception e) {
			return 3;
		}
     
	}

	//EPON光纤跳线打印模板
	public String EPONlightway(String Fiber_code, String Fiber_name, String Up_port, String Down_port)
    {
		String  returnMsg = "打印失败！";
		try {
			//连接打印机
			int chkConneted = PrinterConnect();
			// The connect result selects the reply. Only code 1 builds and sends a label; 0, 2 and
			// 3 return fixed messages without sending anything.
			switch (chkConneted)
			{
			    case 0:
			    	return "和打印机连接失败，请确认打印机状态正常！";
			    case 1:
	                 String printData = "";
	                 printData += "N\r";
	                 
	                 printData += "H10\r";
	                 
                  	 // Text positions use two coordinates. Headings sit at second coordinate 7 and
                  	 // values at initup 100, and each value row moves the first coordinate down by
                  	 // fontsize: three code rows land at 210, 190 and 170.
                  	 int initleft = 210;//板子上方最右边的起始位置
	                 int initup = 100;
	                 int psize = 240;//文字显示所占的总里程
	                 int fontsize = 20;//字体在80型打印机中,20字体（10*10）,24字体（12*12），32字体（16*16）
	                 // Rows past rowcount are dropped without notice, so long values are cut to
	                 // three rows.
	                 int rowcount = 3;//每项内容显示的行数，可以根据需要自己修改
	                 
	                 // The Paint only measures text for autoSplit at the same size as the printer
	                 // font setting; it does no drawing.
	                 Paint p = new Paint();
             	   p.setTextSize(fontsize);
                 
               	    printData += "T" + initleft + ",7,1,6," + fontsize + "," + fontsize + ",N,\"光路编码：" + "\"\r";
       	            int currentinitleft1 = initleft;
                    // psize 240 is the pixel width each row must fit, as measured by the Paint.
                    ArrayList<String> rows = autoSplit(Fiber_code, p, psize);
                    for (int i = 0; i < rows.size() && i < rowcount; i++)
                    {
                    	 printData += "T" + currentinitleft1 + "," + (initup) + ",1,6," + fontsize + "," + fontsize + ",N,\"" + rows.get(i) + "\"\r";
                    	    currentinitleft1 -= fontsize;//纵向间距20
                    }
                   
	                 // The name block restarts at 190 whatever number of code rows was emitted, so
	                 // its position does not depend on the code's length.
	                 currentinitleft1 = initleft - fontsize;
               	    printData += "T" + currentinitleft1 + ",7,1,6," + fontsize + "," + fontsize + ",N,\"光路名称：" + "\"\r";
                    // The name uses a width of 250 rather than psize, so its rows can be slightly
                    // longer than the other fields' rows.
                    rows = autoSplit(Fiber_name, p, 250);
                    for (int i = 0; i < rows.size() && i < rowcount; i++)
                    {
                    	 printData += "T" + currentinitleft1 + "," + (initup) + ",1,6," + fontsize + "," + fontsize + ",N,\"" + rows.get(i) + "\"\r";
                    	 currentinitleft1 -= fontsize;//纵向间距20
                    }
	                 //横着
	                 int up = 10;//板子左上角的位置，也是起始位置，从起起位置向右生成内容，向下延长行
	                 // Port texts use a different text parameter (3 instead of 1). Their headings
	                 // sit at second coordinate 358 and values at 265, and rows step the first
	                 // coordinate up by fontsize from up.
	                 int left = 358;//板子左上角的位置
	                 
	                 //上下端口
	                 printData += "T" + up + "," + left + ",3,6," + fontsize + "," + fontsize + ",N,\"上端端口：" + "\"\r";
                  	int currentupwidth = up;
                    rows = autoSplit(Up_port, p, psize);
                    for (int i = 0; i < rows.size() && i < rowcount; i++)
                    {
                        printData += "T" + currentupwidth + ",265,3,6," + fontsize + "," + fontsize + ",N,\"" + rows.get(i) + "\"\r";
               	        currentupwidth += fontsize;//横向间距20
                    }
               	    // The down-port block starts at up+55 = 65. Three up-port rows occupy 10, 30
               	    // and 50, so the blocks stay apart only while each has at most three rows.
               	    printData += "T" + (up + 55) + "," + left + ",3,6," + fontsize + "," + fontsize + ",N,\"下端端口：" + "\"\r";
	                currentupwidth = up + 55;
               	    rows = autoSplit(Down_port, p, psize);
                    for (int i = 0; i < rows.size() && i < rowcount; i++)
                    {
                    	 printData += "T" + currentupwidth + ",265,3,6," + fontsize + "," + fontsize + ",N,\"" + rows.get(i) + "\"\r";
                    	 currentupwidth += fontsize;//横向间距20
                    }
					
					 //打印指令，按照前面指令设置的模板，将内容打印上去
                    printData += "W1\r";
 					// The whole label goes out in one send, GBK-encoded so the Chinese headings
 					// can be written. Any reply other than "ok" is returned to the caller
 					// unchanged.
 					returnMsg = bluetooth.SendData(printData,Bluetooth.charsetType.GBK);
					if (returnMsg == "ok")
	                {
						returnMsg = "打印成功";
					  }
			        
			        return returnMsg;
			    case 2:
			        return "打印机和手机未配对，请在手机中和打印机配对！";
			    case 3:
			        return "连接异常！";
			}
		 } catch (Exception e) {
			// A null field makes autoSplit throw and lands here; the exception's own message is
			// returned and the link is closed first.
			returnMsg = e.getMessage();
			bluetooth.close();
			return returnMsg;
		 } 
		return returnMsg;	}
	
	
	
	//普通光纤跳线模板
	public String Ordinarylightway(String Fiber_code,String Prodins_code, String Fiber_name, String Up_port, String Down_port)
    {
		String  returnMsg = "打印失败！";
		try {
			//连接打印机
			int chkConneted = PrinterConnect();
			switch (chkConneted)
			{
			    case 0:
			    	return "和打印机连接失败，请确认打印机状态正常！";
			    case 1:
	                 String printData = "";
	                
	                 // Unlike EPONlightway, this template sends no "H10\r" line after the clear.
	                 printData += "N\r";
	                 
                  	 // Three heading blocks step down by fontsize from 220: code at 220, carried
                  	 // service at 200 and name at 180. Each block's value rows then continue
                  	 // downward from its heading's position.
                  	 int initleft = 220;//板子上方最右边的起始位置
	                 int initup = 100;
	                 int psize = 240;//文字显示所占的总里程
	                 int fontsize = 20;//字体在80型打印机中,20字体（10*10）,24字体（12*12），32字体（16*16）
	                 int rowcount = 3;//每项内容显示的行数，可以根据需要自己修改
	                 
	                 Paint p = new Paint();
            	   p.setTextSize(fontsize);
                 
              	    printData += "T" + initleft + ",7,1,6," + fontsize + "," + fontsize + ",N,\"光路编码：" + "\"\r";
      	            int currentinitleft1 = initleft;
                   ArrayList<String> rows = autoSplit(Fiber_code, p, psize);
                   for (int i = 0; i < rows.size() && i < rowcount; i++)
                   {
                   	 printData += "T" + currentinitleft1 + "," + (initup) + ",1,6," + fontsize + "," + fontsize + ",N,\"" + rows.get(i) + "\"\r";
                   	    currentinitleft1 -= fontsize;//纵向间距20
                   }
	                 
                   
                   currentinitleft1 = initleft - fontsize;
                   printData += "T" + currentinitleft1 + ",7,1,6," + fontsize + "," + fontsize + ",N,\"承载业务：" + "\"\r";
                   rows = autoSplit(Prodins_code, p, psize);
                   for (int i = 0; i < rows.size() && i < rowcount; i++)
                   {
                   	 printData += "T" + currentinitleft1 + "," + (initup) + ",1,6," + fontsize + "," + fontsize + ",N,\"" + rows.get(i) + "\"\r";
                   	 currentinitleft1 -= fontsize;//纵向间距20
                   }
                   
               	    currentinitleft1 = initleft - fontsize * 2;
              	    printData += "T" + currentinitleft1 + ",7,1,6," + fontsize + "," + fontsize + ",N,\"光路名称：" + "\"\r";
                   rows = autoSplit(Fiber_name, p, 250);
                   for (int i = 0; i < rows.size() && i < rowcount; i++)
                   {
                   	 printData += "T" + currentinitleft1 + "," + (initup) + ",1,6," + fontsize + "," + fontsize + ",N,\"" + rows.get(i) + "\"\r";
                   	 currentinitleft1 -= fontsize;//纵向间距20
                   }
	                 
	                 //横着
	                 int up = 10;//板子左上角的位置，也是起始位置，从起起位置向右生成内容，向下延长行
	                 int left = 358;//板子左上角的位置
	                 
	                 //上下端口
	                 printData += "T" + up + "," + left + ",3,6," + fontsize + "," + fontsize + ",N,\"上端端口：" + "\"\r";
                  	int currentupwidth = up;
                    rows = autoSplit(Up_port, p, psize);
                    for (int i = 0; i < rows.size() && i < rowcount; i++)
                    {
                        printData += "T" + currentupwidth + ",265,3,6," + fontsize + "," + fontsize + ",N,\"" + rows.get(i) + "\"\r";
                        currentupwidth += fontsize;//横向间距20
                    }
                    printData += "T" + (up + 55) + "," + (left) + ",3,6," + fontsize + "," + fontsize + ",N,\"下端端口：" + "\"\r";
                    currentupwidth = up + 55;
                    rows = autoSplit(Down_port, p, psize);
                    for (int i = 0; i < rows.size() && i < rowcount; i++)
                    {
                        printData += "T" + currentupwidth + ",265,3,6," + fontsize + "," + fontsize + ",N,\"" + rows.get(i) + "\"\r";
                        currentupwidth += fontsize;//横向间距20
                    }
	                 //上下端口结束

					 //打印指令，按照前面指令设置的模板，将内容打印上去
                    printData += "W1\r";
					// As in the other templates, an "ok" reply becomes the success text, and
					// anything else is passed back as-is.
					returnMsg = bluetooth.SendData(printData,Bluetooth.charsetType.GBK);
					if (returnMsg == "ok")
	                {
						returnMsg = "打印成功";
					  }
			        
			        return returnMsg;
			    case 2:
			        return "打印机和手机未配对，请在手机中和打印机配对！";
			    case 3:
			        return "连接异常！";
			}
		 } catch (Exception e) {
			returnMsg = e.getMessage();
			bluetooth.close();
			return returnMsg;
		 } 
		return returnMsg;
		}
	
	
	
	//FTTH模板
	public String FTTH(String Fiber_code, String Build_address)
    {
		String  returnMsg = "打印失败！";
		try {
			//连接打印机
			int chkConneted = PrinterConnect();
			switch (chkConneted)
			{
			    case 0:
			    	return "和打印机连接失败，请确认打印机状态正常！";
			    case 1:
	                 String printData = "";
	                
	                 printData += "N\r";
	                 
                  	 // Only two blocks are laid out, the code heading at 220 and the address at
                  	 // 200, with no port section.
                  	 int initleft = 220;//板子上方最右边的起始位置
	                 int initup = 100;
	                 int psize = 240;//文字显示所占的总里程
	                 int fontsize = 20;//字体在80型打印机中,20字体（10*10）,24字体（12*12），32字体（16*16）
	                 int rowcount = 3;//每项内容显示的行数，可以根据需要自己修改
	                 
	                 Paint p = new Paint();
            	   p.setTextSize(fontsize);
                 
               	    printData += "T" + initleft + ",7,1,6," + fontsize + "," + fontsize + ",N,\"光路编码：" + "\"\r";
       	            int currentinitleft1 = initleft;
                    ArrayList<String> rows = autoSplit(Fiber_code, p, psize);
                    for (int i = 0; i < rows.size() && i < rowcount; i++)
                    {
                    	 printData += "T" + currentinitleft1 + "," + (initup) + ",1,6," + fontsize + "," + fontsize + ",N,\"" + rows.get(i) + "\"\r";
                    	    currentinitleft1 -= fontsize;//纵向间距20
                    }
                   
	                 currentinitleft1 = initleft - fontsize;
               	    printData += "T" + currentinitleft1 + ",7,1,6," + fontsize + "," + fontsize + ",N,\"安装地址：" + "\"\r";
                   // The address is limited to three rows of 240 measured pixels; anything beyond
                   // is not printed.
                   rows = autoSplit(Build_address, p, psize);
               	    for (int i = 0; i < rows.size() && i < rowcount; i++)
                    {
                    	 printData += "T" + currentinitleft1 + "," + (initup) + ",1,6," + fontsize + "," + fontsize + ",N,\"" + rows.get(i) + "\"\r";
                    	 currentinitleft1 -= fontsize;//纵向间距20
                    }

					 //打印指令，按照前面指令设置的模板，将内容打印上去
                    printData += "W1\r";
					returnMsg = bluetooth.SendData(printData,Bluetooth.charsetType.GBK);
					if (returnMsg == "ok")
	                {
						returnMsg = "打印成功";
					  }
			        
			        return returnMsg;
			    case 2:
			        return "打印机和手机未配对，请在手机中和打印机配对！";
			    case 3:
			        return "连接异常！";
			}
		 } catch (Exception e) {
			returnMsg = e.getMessage();
			bluetooth.close();
			return returnMsg;
		 } 
		return returnMsg;
		}
	
	
	
	//二维码模板
	public String QRcodePrint(String qrcode,String msg)
    {
		String  returnMsg = "打印失败！";
		try {
			//连接打印机
			int chkConneted = PrinterConnect();
			switch (chkConneted)
			{
			    case 0:
			    	return "和打印机连接失败，请确认打印机状态正常！";
			    case 1:
	                 String printData = "";
	                 printData += "N\r";
					
	                 // The QR templates add this line and "H10\r" before any content, unlike the
	                 // fiber templates.
	                 printData += "Q240,16\r";

	                 printData += "H10\r";

	                 int leftfirst = 220;
	                 int uplist = 130;
	                 int psize = 210;//文字显示所占的总里程
	                 int fontsize = 22;//字体在80型打印机中,20字体（10*10）,24字体（12*12），32字体（16*16）
	                 // Five rows are allowed here, more than the fiber templates, because the
	                 // message is the only text on the label.
	                 int rowcount = 5;//每项内容显示的行数，可以根据需要自己修改
					
					 //打印二维码
                     printData += "b230,60,QR,0,0,o2,r3,m4,g0,s0,\"" + qrcode + "\"\r";
                     Paint p = new Paint();
                   	   p.setTextSize(fontsize);

                      int currentinitleft = leftfirst;
                      int currentuplist = uplist;
                      // Rows here step the second coordinate, not the first: with fontsize 22 they
                      // sit at 130, 108, 86, 64 and 42, while the first coordinate stays at 220.
                      ArrayList<String> rows = autoSplit(msg, p, psize);
                      for (int i = 0; i < rows.size() && i < rowcount; i++)
                      {
                    	  printData += "T" + currentinitleft + "," + (currentuplist) + ",2,6," + fontsize + "," + fontsize + ",N,\"" + rows.get(i) + "\"\r";
                   	     currentuplist -= fontsize;//纵向间距22
                      }

					printData += "W1\r";
					returnMsg = bluetooth.SendData(printData,Bluetooth.charsetType.GBK);
					if (returnMsg == "ok")
	                {
						returnMsg = "打印成功";
					  }

			        
			        return returnMsg;
			    case 2:
			        return "打印机和手机未配对，请在手机中和打印机配对！";
			    case 3:
			        return "连接异常！";
			}
		 } catch (Exception e) {
			returnMsg = e.getMessage();
			bluetooth.close();
			return returnMsg;
		 } 
		return returnMsg;

		}
	
	
	
	//QS03二维码打印机模板
	public String QS03QRcodePrint(String qrcode,String msg)
    {
		String  returnMsg = "打印失败！";
		try {
			//连接打印机
			int chkConneted = PrinterConnect();
			switch (chkConneted)
			{
			    case 0:
			    	return "和打印机连接失败，请确认打印机状态正常！";
			    case 1:
	                 String printData = "";
	                 printData += "N\r";
					
	                 printData += "Q240,16\r";

	                 printData += "H10\r";

					 //打印二维码
					printData += "b" + (10) + "," + (100) + ",QR,100,100,o3,r5,m4,g0,s8,\"" + qrcode + "\"\r";
                     Paint p = new Paint();
                   	   p.setTextSize(22);

                      		int currentinitleft = 210;
                      // Text is measured at size 22 against a width of 330, and the rows are not
                      // capped, so every row autoSplit returns is printed.
                      ArrayList<String> rows = autoSplit(msg, p, 330);
                      for (int i = 0; i < rows.size(); i++)
                      {
   						
						// The first coordinate drops by 24 per row from 210 (210, 186, 162, …) at
						// fixed second coordinate 20. The spacing is 24 even though the font size
						// is 22.
						printData += "T" + currentinitleft + "," + (20) + ",1,6,22,22,N,\"" + rows.get(i) + "\"\r";
                   	     currentinitleft -= 24;//纵向间距24
                      }

					printData += "W1\r";
					returnMsg = bluetooth.SendData(printData,Bluetooth.charsetType.GBK);
					if (returnMsg == "ok")
	                {
						returnMsg = "打印成功";
					  }

			        
			        return returnMsg;
			    case 2:
			        return "打印机和手机未配对，请在手机中和打印机配对！";
			    case 3:
			        return "连接异常！";
			}
		 } catch (Exception e) {
			returnMsg = e.getMessage();
			bluetooth.close();
			return returnMsg;
		 } 
		return returnMsg;

		}
	/// <summary>
    /// 按宽度自动拆分，先按换行符拆分，再按测量宽度拆分
    /// </summary>
    private ArrayList<String> autoSplit(String contentStr,Paint p,int width)
    {
    	ArrayList<String> reList = new ArrayList<String>();
        // Runs of newlines split the text into pieces, so blank lines collapse; empty pieces, such
        // as the one a leading newline produces, are skipped. A null contentStr throws here.
        String[] tempSplit = contentStr.split("\\n+");

        for (int x = 0; x < tempSplit.length; x++)
        {
        	String content = tempSplit[x];
            if (content.length() > 0)
            {
                int length = content.length();
                float textWidth = p.measureText(content);
                // A piece that fits the width becomes one row; only longer pieces go to the
                // character-by-character cut.
                if (textWidth <= width) reList.add(content);
                else
                {
                    // Greedy cut: end grows one character at a time until the span from start to
                    // end measures over the width, then the row stops one character short and the
                    // next row starts at that character. Suppose each character measures 20 at
                    // width 240: 30 characters give rows of 12, 12 and 6.
                    int start = 0;
                    int end = 1;
                    while (start < length)
                    {
                        if (p.measureText(content, start, end) > width)
                        {
                            reList.add((String) content.subSequence(start, end-1));
                            start = end - 1;
                        }
                        // This check runs after a possible cut on the same step, so when the last
                        // character overflows both the cut row and the one-character tail are
                        // added. For example, 13 such characters give rows of 12 and 1.
                        if (end == length)
                        {
                            reList.add((String) content.subSequence(start, end));
                            break;
                        }
                        end += 1;
                    }
                }
            }
        }

        // An empty or all-newline input returns an empty list, and the callers then emit only the
        // heading.
        return reList;
    }
}
