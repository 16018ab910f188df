/*
 * Builds 9-byte keyboard reports and sends them over ConnectionMaintainService.m_inet whenever it
 * is non-null. Byte 0 is the report id, byte 1 holds the modifier bits, byte 2 stays zero, and
 * bytes 3–8 hold up to six key codes. There are two paths. Event edits the live report and sends
 * it at once. KeyboardChange only collects keys, and SendData or SendDataWithOtherID then packs
 * them, sends them only if they differ from the last report sent, and clears them. Both paths
 * share m_kbdata. sendInput queues KeyboardInput records onto one worker thread that calls Event.
 */
package com.zenrimex.devices;

import com.zenrimex.vipportable.ConnectionMaintainService;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZenrimexKeyboard {
    /**
     * Live report, whose byte 0 keeps the id given at construction.
     */
    private byte[] m_kbdata = new byte[9];  //键盘数据
    /**
     * Last report passed to the send branch of SendData or SendDataWithOtherID, used to skip
     * identical reports.
     */
    private byte[] m_prekbdata = new byte[9];
    /**
     * Key codes gathered by KeyboardChange since the last send. Zero marks a free slot.
     */
    private int[] m_normaldownkeys = new int[6];
    /**
     * One worker thread, so queued inputs run in the order they arrive.
     */
    private final ExecutorService m_inputexecutor = Executors.newSingleThreadExecutor();

    public ZenrimexKeyboard() {
        int i;
        for (i = 0; i < 9; i++) {
            m_kbdata[i] = 0;
            m_prekbdata[i] = 0;
        }
        // Default report id when no id is given.
        m_kbdata[0] = 0x03;
        m_kbdata[2] = 0;
        for (i = 0; i < 6; i++) m_normaldownkeys[i] = 0;
    }
    public ZenrimexKeyboard(byte id) {
        int i;
        for (i = 0; i < 9; i++) {
            m_kbdata[i] = 0;
            m_prekbdata[i] = 0;
        }
        m_kbdata[0] = id;
        m_kbdata[2] = 0;
        for (i = 0; i < 6; i++) m_normaldownkeys[i] = 0;
    }
    /**
     * Applies one press or release to the live report and sends it at once, even when nothing
     * changed. Codes 224–227 toggle modifier bits 0x01, 0x02, 0x04 and 0x08. Any other code goes
     * into the key slots.
     */
    public void Event(int kbcode,boolean bdown) {
        boolean bspecial = false;
        if(bdown) {
            switch (kbcode) {
                case 224:
                    m_kbdata[1] |= 0x01;
                    bspecial = true;
                    break;
                case 225:
                    m_kbdata[1] |= 0x02;
                    bspecial = true;
                    break;
                case 226:
                    m_kbdata[1] |= 0x04;
                    bspecial = true;
                    break;
                case 227:
                    m_kbdata[1] |= 0x08;
                    bspecial = true;
                    break;
                default:
                    bspecial = false;
                    break;
            }

            if (!bspecial) {
                // A press takes the first free slot among bytes 3–8. With all six slots full, the
                // press is dropped. Pressing the same code twice takes two slots.
                for (int i = 3; i < 9; i++) {
                    if (m_kbdata[i] == 0) {
                        m_kbdata[i] |= kbcode;
                        break;
                    }
                }
            }
        }
        else {
            switch (kbcode) {
                case 224:
                    m_kbdata[1] &= 0xFE;
                    bspecial = true;
                    break;
                case 225:
                    m_kbdata[1] &= 0xFD;
                    bspecial = true;
                    break;
                case 226:
                    m_kbdata[1] &= 0xFB;
                    bspecial = true;
                    break;
                case 227:
                    m_kbdata[1] &= 0xF7;
                    bspecial = true;
                    break;
                default:
                    bspecial = false;
                    break;
            }

            if (!bspecial) {
                // A release clears only the first slot that matches, so a key pressed twice needs
                // two releases.
                for (int i = 3; i < 9; i++) {
                    if (m_kbdata[i] == kbcode) {
                        m_kbdata[i] = 0;
                        break;
                    }
                }
            }
        }
        // A send failure is printed and dropped. The report stays changed either way.
        if (ConnectionMaintainService.m_inet!=null) {
            try {
                ConnectionMaintainService.m_inet.send(m_kbdata);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * Modifiers go straight into byte 1 of the live report. Other codes are only recorded. Nothing
     * is sent until SendData.
     */
    public void KeyboardChange(int kbcode) {
        if (!SpecialKeyChange(kbcode))
            NormalKeyChange(kbcode);
    }    //触发键盘事件

    private boolean SpecialKeyChange(int kbcode) {
        boolean bspecial = true;
        switch (kbcode) {
            case 224:
                m_kbdata[1] |= 0x01;
                break;
            case 225:
                m_kbdata[1] |= 0x02;
                break;
            case 226:
                m_kbdata[1] |= 0x04;
                break;
            case 227:
                m_kbdata[1] |= 0x08;
                break;
            default:
                bspecial = false;
                break;
        }
        return bspecial;
    }    //触发特殊键

    private void NormalKeyChange(int kbcode) {
        for (int i = 0; i < 6; i++) {
            // A seventh distinct key is silently ignored because there is no free slot left.
            if (m_normaldownkeys[i] == 0) {
                m_normaldownkeys[i] = kbcode;
                break;
            }
        }
    }          //触发普通键

    /**
     * Call once per frame after the KeyboardChange calls. Bytes 1–8 and the collected keys are
     * cleared afterwards, so held keys must be reported again each frame. Example: A held over two
     * frames sends once, the second identical frame sends nothing, and the frame after release
     * sends an empty report.
     */
    public void SendData() {
        FormateKeycode();
        boolean bsame = true;
        int i;
        for (i = 0; i < 9; i++)
            bsame = bsame & (m_kbdata[i] == m_prekbdata[i]);

        if (!bsame) {
            try {
                if (ConnectionMaintainService.m_inet!=null) {
                    ConnectionMaintainService.m_inet.send(m_kbdata);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The stored copy is updated even when m_inet is null or the send failed, so an unsent
            // report is not retried.
            for (i = 0; i < 9; i++) m_prekbdata[i] = m_kbdata[i];
        }
        for (i = 1; i < 9; i++) m_kbdata[i] = 0;
        for (i = 0; i < 6; i++) m_normaldownkeys[i] = 0;
    }

    /**
     * Same as SendData, but the bytes sent carry byid in byte 0. The comparison and the stored
     * copy still use this keyboard's own id, so the same keys under a new id are not resent.
     */
    public void SendDataWithOtherID(byte byid) {
        FormateKeycode();
        boolean bsame = true;
        int i;
        for (i = 0; i < 9; i++)
            bsame = bsame & (m_kbdata[i] == m_prekbdata[i]);

        if (!bsame) {
            try {
                byte[] kbdata = new byte[9];
                for(i=0;i<9;i++) kbdata[i]=m_kbdata[i];
                kbdata[0] = byid;
                if (ConnectionMaintainService.m_inet!=null) {
                    ConnectionMaintainService.m_inet.send(kbdata);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            for (i = 0; i < 9; i++) m_prekbdata[i] = m_kbdata[i];
        }
        for (i = 1; i < 9; i++) m_kbdata[i] = 0;
        for (i = 0; i < 6; i++) m_normaldownkeys[i] = 0;
    }

    /**
     * Clears bytes 3–8 and packs the non-zero collected codes into them in order. At most six
     * codes exist, so index stops at 8.
     */
    private void FormateKeycode() {
        int index = 3;
        int i;
        for (i = 3; i < 9; i++)
            m_kbdata[i] = 0;
        for (i = 0; i < 6; i++) {
            if (m_normaldownkeys[i] != 0)
            {
                m_kbdata[index++] |= (byte)m_normaldownkeys[i];
            }
        }
    }      //完善数据包内容

    /**
     * Inputs run one at a time on a single worker thread in call order, so a sleep delays the
     * inputs queued after it.
     */
    public void sendInput(final KeyboardInput input) {

        // Only deviceType 1 is handled. Action 0 presses and action 1 releases input.value. Action
        // 2 sleeps for input.value milliseconds. Any other action does nothing.
        m_inputexecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(input.deviceType==1){
                    if(input.action==0){
                        Event(input.value,true);
                    }else if(input.action==1){
                        Event(input.value,false);
                    }else if(input.action==2){
                        try {
                            Thread.sleep(input.value);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }
}
