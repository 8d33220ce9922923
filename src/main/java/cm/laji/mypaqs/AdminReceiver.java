package cm.laji.mypaqs;

import android.app.admin.DeviceAdminReceiver;

// Receiver du Device Admin / Device Owner (kiosque non-contournable).
public class AdminReceiver extends DeviceAdminReceiver {}
