/*
 * Holds one host's name, address and security type, and FromStream builds it from a received
 * packet laid out as a 0x05 marker byte, a security byte, a name length in bytes, and then the
 * name in UTF-16LE. For example, {0x05, 2, 4, 'A', 0, 'B', 0} gives the name "AB" with security
 * type 2. FromStream returns null if the packet is null, shorter than 3 bytes, has a different
 * marker, or has fewer bytes than the stated name length.
 */
package com.zenrimex.vipportable;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class HostInfo implements Serializable {
    protected String m_szhostname;
    protected String m_szaddr;
    //0--无限制 1--需要确认 2--需要密码 3---禁止连接
    protected int m_isecuretype;

    public  HostInfo(String szhostname,String szaddr,int isecuretype)
    {
        m_szhostname=szhostname;
        m_szaddr=szaddr;
        m_isecuretype=isecuretype;
    }
    public  static HostInfo FromStream(byte[] bystream,String szaddr)
    {
        HostInfo hostinfo=null;

        if (bystream == null || bystream.length < 3 || bystream[0]!=0x05)
            return hostinfo;

        // Masking with 0xFF reads the length as a value from 0 to 255 instead of a negative signed
        // byte.
        int inamelen = bystream[2] & 0xFF;
        if (inamelen > bystream.length - 3)
            return hostinfo;

        Charset utf16=Charset.forName("UTF-16LE");

        ByteBuffer bytebuffer = ByteBuffer.allocate(inamelen);
        bytebuffer.put(bystream,3,inamelen);
        ((Buffer) bytebuffer).flip();
        CharBuffer charBuffer=utf16.decode(bytebuffer);
        String szhostname=charBuffer.toString();
        hostinfo = new HostInfo(szhostname,szaddr,bystream[1]);


        return hostinfo;
    }
}
