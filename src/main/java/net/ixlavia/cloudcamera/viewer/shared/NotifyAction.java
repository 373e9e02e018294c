/*
 * Pairs a drawable resource ID with one notification action's label.
 */
package net.ixlavia.cloudcamera.viewer.shared;

class NotifyAction {
    int icon;
    String text;

    NotifyAction(int icon, String text) {
        this.icon = icon;
        this.text = text;
    }
}
