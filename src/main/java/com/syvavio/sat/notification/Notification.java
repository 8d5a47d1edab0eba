/*
 * Wraps one push notification's device identity, user identity, command code and message, and
 * sorts the command into a NotificationType once, in the constructor. All fields are public, so
 * notificationType is not recomputed if cmd is later reassigned.
 */
package com.syvavio.sat.notification;

public class Notification {

    public enum NotificationType {
        DVEV,
        FWUP,
        FWER,
        SMSG,
        INUP,
        OEMB,
        UNKNOWN // unknown notification type
    }

    public String deviceUid;
    public String deviceMac;
    public String deviceName;
    public String user;
    public String openid;

    public NotificationType notificationType;

    public String cmd;
    public String msg;

    public Notification(String deviceName, String deviceUid, String deviceMac,
                        String user, String openid, String cmd, String msg) {
        this.deviceName = deviceName;
        this.deviceUid = deviceUid;
        this.deviceMac = deviceMac;

        this.user = user;
        this.openid = openid;

        this.cmd = cmd;
        this.msg = msg;

        // A null cmd is checked first, so equals is never called on null. Matching is exact and
        // case-sensitive against the enum constant names: "FWUP" gives FWUP, while "fwup", "" or
        // any other code falls to UNKNOWN.
        if (cmd == null) {
            this.notificationType = NotificationType.UNKNOWN;
        } else if (cmd.equals(NotificationType.DVEV.name())) {
            this.notificationType = NotificationType.DVEV;
        } else if (cmd.equals(NotificationType.FWUP.name())) {
            this.notificationType = NotificationType.FWUP;
        } else if (cmd.equals(NotificationType.FWER.name())) {
            this.notificationType = NotificationType.FWER;
        } else if (cmd.equals(NotificationType.SMSG.name())) {
            this.notificationType = NotificationType.SMSG;
        } else if (cmd.equals(NotificationType.INUP.name())) {
            this.notificationType = NotificationType.INUP;
        } else if (cmd.equals(NotificationType.OEMB.name())) {
            this.notificationType = NotificationType.OEMB;
        } else {
            this.notificationType = NotificationType.UNKNOWN;
        }
    }
}
