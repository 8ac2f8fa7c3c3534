package com.wellanix.app.ui.theme

import androidx.compose.ui.graphics.Color

val SleekBg = Color(0xFFF6F8F9)
val SleekSurface = Color(0xFFFFFFFF)
val SleekSurfaceVariant = Color(0xFFF1F5F9)
val SleekMapBg = Color(0xFFE5E9EC)
val SleekBorder = Color(0xFFE2E8F0) // border-light-gray

// Slates / Neutrals
val TextSlate900 = Color(0xFF0F172A)
/**
 * Slate shades get darker as the number rises, from 400 up to 900.
 */
val TextSlate800 = Color(0xFF1E293B)
val TextSlate700 = Color(0xFF334155)
val TextSlate600 = Color(0xFF475569)
val TextSlate500 = Color(0xFF64748B)
val TextSlate400 = Color(0xFF94A3B8)

// Theme Brand Accents
val Brand600 = Color(0xFF293140)
/**
 * Brand600 above has the same value as the fill in WellaNixMark, so editing one leaves the other
 * unchanged.
 */
val Brand500 = Color(0xFF3E4A5C)
val Brand100 = Color(0xFFE7E9EC)
val Brand50 = Color(0xFFF3F4F6)

// Success / SOS / Emergency
val Emerald600 = Color(0xFF059669)
val Emerald500 = Color(0xFF10B981)
val Emerald100 = Color(0xFFD1FAE5)
val Emerald50 = Color(0xFFECFDF5)

/**
 * RedEmergencyDark is the deeper shade of this red and RedEmergency50 its pale tint.
 */
val RedEmergency = Color(0xFFEF4444)
val RedEmergencyDark = Color(0xFFDC2626)
val RedEmergency50 = Color(0xFFFEF2F2)

val PuckCyan = Color(0xFF00C7D9)
val TopNavDark = Color(0xFF181E24)
