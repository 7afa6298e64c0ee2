/*
 * Names the tabs that the Open…Tab actions assign to ui.tab.
 */
package com.ralvalor.sdwan.ui

enum class RalvalorTab { Peers, Server, Settings, CoCreate }
