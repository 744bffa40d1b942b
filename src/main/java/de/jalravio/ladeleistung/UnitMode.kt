/*
 * Three unit choices, each with its display label: Auto, µA, mA.
 */
package de.jalravio.ladeleistung

enum class UnitMode(val label: String) { AUTO("Auto"), MICRO("µA"), MILLI("mA") }
