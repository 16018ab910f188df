/*
 * Collects the constants shared by the connection code (result codes, ports, timeout and retry
 * values, transport types, message sub-command bytes, connection replies, security levels and
 * projection types) together with the transport contract. Implementations send either a whole
 * array or the slice given by an offset and size, receive into an array or a slice of one, and
 * release resources through CleanUp.
 */
package com.zenrimex.vipportable;

import java.io.IOException;

public interface INetwork {
    /**
     * Result codes, where 0 means success.
     */
    public static final int ERROR_SUCCESS=0;
    public static final int ERROR_INVALIDIP=1;
    public static final int ERROR_IPISLOCAL=2;
    public static final int ERROR_CONNECTIONFAILED=3;




    public static final int MFSP_PORT = 28452;
    public static final int ZENRIMEX_PORT = 28451;
    public static final int ZENRIMEX_MEDIACENTER_PORT = 28454;
    public static final int ZENRIMEX_FTP_PORT = 28456;

    public static  final  int TIME_OUT = 1000; //超时时间  ms
    public static  final  int RETYR_TIMES = 5; //重试次数


    public   static  final  int SERVER_BUFFER_SIZE=1024;

    /**
     * Transport kinds: UDP or TCP over Wi-Fi, or the BTH type.
     */
    public static final byte TYPE_WIFI_UDP = 0x01;
    public static final byte TYPE_BTH= 0x02;
    public static final byte TYPE_WIFI_TCP= 0x03;
    //--------客户端 服务器消息子指令------
    public static final byte CLIENT_MODEL=0x00;
    public static final byte CLIENT_MANUFACTURER=0x01;
    public static final byte CLIENT_MOUSE=0x02;
    public static final byte CLIENT_KEYBOARD=0x03;
    public static final byte CLIENT_SENSOR=0x04;
    public static final byte CLIENT_GAMEPAD=0x05;
    public static final byte CLIENT_TRACKPAD=0x06;
    public static final byte CLIENT_OSINFO=0x07;
    public static final byte CLIENT_CLIENTREADY=0x08;
    public static final byte CLIENT_CLIENTAPPVER=0x09;
    public static final byte CLIENT_CLIENTACCEPTUPDATE=0x0A;
    public static final byte CLIENT_CLIENTQUIT=0x0B;
    public static final byte CLIENT_MYCOMPUTER=0x0C;
    public static final byte CLIENT_CONSUMER=0x0D;
    public static final byte CLIENT_HELPERDEVICE = 0x0F;
    public static final byte CLIENT_ID=0x10;
    public static final byte CLIENT_PSW=0x11;
    public static final byte CLIENT_CONNECT=0x12;
    public static final byte CLIENT_GETSCREEN=0x13;
    public static final byte CLIENT_TOUCHINPUT=0x14;
    public static final byte CLIENT_SENDSCREEN=0x15;
    public static final byte CLIENT_SCREENROTATE=0x16;
    public static final byte CLIENT_PPTSYNC=0x17;
    public static final byte CLIENT_PROJECTOR=0x18;
    public static final byte CLIENT_OPENURL=0x19;
    public static final byte CLIENT_PASTTEXT=0x20;
    //---------服务器 客户端消息子指令-----------
    public static final byte SERVER_GETAPPVER=0x01;
    public static final byte SERVER_UPDATEAVAILABLE=0x02;
    public static final byte SERVER_UPDATETCPACCEPTABLE=0x03;
    public static final byte SERVER_MCTCPACCEPTABLE=0x04;
    public static final byte SERVER_HOSTINFO=0x05;
    public static final byte SERVER_ACK=0x7f;
    //---------连接提示-------------
    public static final byte CONNECTION_SUCCES = 0x06;
    public static final byte CONNECTION_REQUIERPSW = 0x07;
    public static  final  byte CONNECTION_NEEDCONFIRM=0x09;
    public static  final  byte CONNECTION_NIAL_NEEDCONFIRM=0x0a;
    public static  final  byte CONNECTION_NIAL_REFUSEANYTH=0x0c;
    public static  final  byte CONNECTION_NIAL_REQUIERPSW=0x08;
    public static  final  byte CONNECTION_REFUSEANYTH=0x0b;
    public static  final  byte CONNECTION_NETWORKERR=0x0e;
    public static  final  byte CONNECTION_PSWERROR=0x0d;

    /**
     * These match the security-type values stored in HostInfo.m_isecuretype.
     */
    public static  final  byte SECURE_ALLOWANY=0;
    public static final  byte SECURE_NEEDCONFIRM=1;
    public  static  final  byte SECURE_NEEDPASSWORD=2;
    public  static  final  byte SECURE_BLOCKANY=3;

    public static final byte PROJECT_TYPE_PIC = 0;
    public static final byte PROJECT_TYPE_VIDEO = 1;

    public Boolean CleanUp();
    public Boolean send(byte[] get) throws IOException;
    /**
     * iOffset and iSize select the part of the array to send; the single-argument form takes the
     * whole array.
     */
    public Boolean send(byte[] get,int iOffset,int iSize) throws IOException;
    public int recv(byte[] bRecvByte,int iOffset,int iSize) throws IOException;
    public int recv(byte[] bRecvByte) throws IOException;
}
