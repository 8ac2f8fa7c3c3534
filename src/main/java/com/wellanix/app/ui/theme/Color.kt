package com.wellanix.app.ui.theme

import androidx.compose.ui.graphics.Color

val sleekBg = Color(0xFFF6F8F9)
val sleekSurface = Color(0xFFFFFFFF)
val sleekSurfaceVariant = Color(0xFFF1F5F9)
val sleekMapBg = Color(0xFFE5E9EC)
val sleekBorder = Color(0xFFE2E8F0) // border-light-gray

// Slates / Neutrals
val textSlate900 = Color(0xFF0F172A)
/**
 * Slate shades get darker as the number rises, from 400 up to 900.
 */
val textSlate800 = Color(0xFF1E293B)
val textSlate700 = Color(0xFF334155)
val textSlate600 = Color(0xFF475569)
val textSlate500 = Color(0xFF64748B)
val textSlate400 = Color(0xFF94A3B8)

// Theme Brand Accents
val brand600 = Color(0xFF293140)
/**
 * brand600 above has the same value as the fill in WellaNixMark, so editing one leaves the other
 * unchanged.
 */
val brand500 = Color(0xFF3E4A5C)
val brand100 = Color(0xFFE7E9EC)
val brand50 = Color(0xFFF3F4F6)

// Success / SOS / Emergency
val emerald600 = Color(0xFF059669)
val emerald500 = Color(0xFF10B981)
val emerald100 = Color(0xFFD1FAE5)
val emerald50 = Color(0xFFECFDF5)

/**
 * redEmergencyDark is the deeper shade of this red and redEmergency50 its pale tint.
 */
val redEmergency = Color(0xFFEF4444)
val redEmergencyDark = Color(0xFFDC2626)
val redEmergency50 = Color(0xFFFEF2F2)

val puckCyan = Color(0xFF00C7D9)
val topNavDark = Color(0xFF181E24)
