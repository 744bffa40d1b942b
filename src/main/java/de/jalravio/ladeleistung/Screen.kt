/*
 * Enumerates six screen identifiers: main, settings, help, info, standby and history.
 */
package de.jalravio.ladeleistung

enum class Screen { MAIN, SETTINGS, HELP, INFO, STANDBY, HISTORY }
