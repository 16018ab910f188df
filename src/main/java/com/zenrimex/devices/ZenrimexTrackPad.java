/*
 * Drives a trackpad through two reports. The first is m_tpdata, with byte 0 as the id (default
 * 0x06), byte 1 as the mode (0 moves a window, 1 points absolutely) and the payload after that.
 * The second is the report of the inner ZenrimexMouse, used for relative movement. m_tpdata is
 * shared between MoveWindow and AbsMouseEvent. Bytes 4–6 left by an absolute event are therefore
 * still present in later window-move reports, and bytes 7–9 are never written here.
 */
package com.zenrimex.devices;

import com.zenrimex.vipportable.ConnectionMaintainService;
import com.zenrimex.vipportable.HelperClass;

import java.io.IOException;

/**
 * Sends 10-byte trackpad reports for window moves and absolute pointing; relative moves go through
 * an inner ZenrimexMouse with its own report.
 */
public class ZenrimexTrackPad {
    public ZenrimexMouse m_mouse;
    private byte[] m_tpdata = new byte[10];       //0x06
    //触摸板  数据包为10个字节

    private static final byte TRACKPAD_MOVEWINDOW = 0x00;
    private static final byte TRACKPAD_ABSMOUSE = 0x01;

    public ZenrimexTrackPad() {
        m_mouse = new ZenrimexMouse();
        for(int i=0;i<4;i++) m_tpdata[i]=0;
        m_tpdata[0]=0x06;
    }
    //触摸板默认的ID

    public ZenrimexTrackPad(byte id) {
        m_mouse = new ZenrimexMouse();
        for(int i=0;i<4;i++) m_tpdata[i]=0;
        m_tpdata[0] = id;
    }


//触摸板的事件
    public void MoveWindow(byte bx,byte by) {
        // Mode 0 is the same value as TRACKPAD_MOVEWINDOW.
        m_tpdata[1] = 0;
        m_tpdata[2] = bx;
        m_tpdata[3] = by;

        if (ConnectionMaintainService.m_inet!=null) {
            try {
                ConnectionMaintainService.m_inet.send(m_tpdata);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void mouseWheel(byte bdata)
    {
            // Only stores the wheel value. It goes out with the next send of the mouse report.
            m_mouse.mouseWheel(bdata);
    }

    public void mouseMove(byte bx,byte by)
    {
            m_mouse.MouseMove(bx,by);
            m_mouse.SendData();
            // Zeroing after the send means a wheel value set through mouseWheel goes out once,
            // with the next move. The x and y values remain in the mouse report.
            m_mouse.mouseWheel((byte)0);
    }

    public void MouseEvent(boolean blDown, boolean bmDown, boolean brDown, byte bx, byte by, byte bwheel) {
        m_mouse.MouseEvent(blDown, bmDown, brDown, bx, by, bwheel);
    }

    public void AbsMouseEvent(boolean blDown, boolean bmDown, boolean brDown, int ix, int iy, byte bwheel) {
        m_tpdata[1] = TRACKPAD_ABSMOUSE;
        // Only one button code is sent, and later checks win. Example: left and right both down
        // gives 3, and no button gives 0.
        m_tpdata[2]=0;
        if(blDown) m_tpdata[2]=1;
        if(bmDown) m_tpdata[2]=2;
        if(brDown) m_tpdata[2]=3;

        byte[] byts=HelperClass.intToByteArray(ix);
        // Only bytes 2 and 3 of the four returned by HelperClass.intToByteArray are sent for each
        // coordinate.
        m_tpdata[3]=byts[2];
        m_tpdata[4]=byts[3];

        byts=HelperClass.intToByteArray(iy);
        m_tpdata[5]=byts[2];
        m_tpdata[6]=byts[3];

        if (ConnectionMaintainService.m_inet!=null) {
            try {
                ConnectionMaintainService.m_inet.send(m_tpdata);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendInput(TrackpadInput input){
        // The byte x and y are sign-extended to int for the absolute path. Value types other than
        // 0 and 1 are ignored.
        if(input.value_type==0){
            MouseEvent(input.isLeftDown, input.isMiddleDown,input.isRightDown,input.x,input.y,input.wheel);
        }else if(input.value_type==1){
            AbsMouseEvent(input.isLeftDown,input.isMiddleDown,input.isRightDown,input.x,input.y,input.wheel);
        }
    }
}
