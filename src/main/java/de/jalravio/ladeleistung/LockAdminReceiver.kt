package de.jalravio.ladeleistung

import android.app.admin.DeviceAdminReceiver

/** Device-Administrator-Empfaenger fuer die Sperrfunktion. */
class LockAdminReceiver : DeviceAdminReceiver()
