/*
 * Process-wide command counter shared by every sender of scooter commands.
 */
package com.elrofen.app.bleoverseascontrol.data;

public class CmdFlag {
    /** The number the next command to the scooter gets (0..65535); a reply to the last one carries CMD_NO - 1. */
    public static int CMD_NO = 0;
}
