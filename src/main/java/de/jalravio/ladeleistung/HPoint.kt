package de.jalravio.ladeleistung

/** Verlaufspunkt: Sekunden seit Beginn, Leistung in W, Ladestand in %. */
data class HPoint(val sec: Int, val w: Float, val pct: Int)
