/*
 * Holds a 5-byte mouse report and sends it over ConnectionMaintainService.m_inet. Byte 0 is id
 * 0x02, byte 1 holds the buttons (left 0x01, right 0x02, middle 0x04), bytes 2–3 hold x and y, and
 * byte 4 holds the wheel. The setters change only the buffer, and SendData sends it as is. Values
 * stay set between sends, so a move or wheel value is sent again unless it is overwritten.
 */
package com.zenrimex.devices;

import com.zenrimex.vipportable.ConnectionMaintainService;

import java.io.IOException;

public class ZenrimexMouse {

    private byte[] m_mousedata = new byte[5];
    //协议构建鼠标

    public ZenrimexMouse()
    {
        for(int i=0;i<5;i++) m_mousedata[i]=0;
        m_mousedata[0]=0x02;
    }

    public void LButtonChange(boolean bdown) {
        if (bdown) m_mousedata[1] |= 0x01;
        else m_mousedata[1] &= 0xFE;
    }
    //鼠标左键

    public void RButtonChange(boolean bdown) {
        if (bdown) m_mousedata[1] |= 0x02;
        else m_mousedata[1] &= 0xFD;
    }
    //鼠标右键

    public void MButtonChange(boolean bdown) {
        if (bdown) m_mousedata[1] |= 0x04;
        else m_mousedata[1] &= 0xFB;
    }
    //鼠标中键

    public void MouseMove(byte bx,byte by) {
        m_mousedata[2] = bx;
        m_mousedata[3] = by;
    }    //鼠标移动
    public void mouseWheel(byte bdata) { m_mousedata[4] = bdata; }
//鼠标滚轮
    public void MouseEvent(boolean bldown, boolean bmdown, boolean brdown, byte bx, byte by, byte bwheeldata) {
        // Overwrites every field of the report before sending, so each call fully replaces the
        // previous state.
        LButtonChange(bldown);
        MButtonChange(bmdown);
        RButtonChange(brdown);
        MouseMove(bx, by);
        mouseWheel(bwheeldata);
        SendData();
    }
    //鼠标事件

    public void SendData() {
        // Does nothing when there is no connection. A send failure is printed and dropped.
        try {
            if (ConnectionMaintainService.m_inet!=null) {
                ConnectionMaintainService.m_inet.send(m_mousedata);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }           //发送数据包
}
