/*
 * Declares a class with no members, so its instances carry no data beyond their type.
 */
package com.elrofen.app.bleoverseascontrol.bean.event;

public class NotificationEvent {
}
