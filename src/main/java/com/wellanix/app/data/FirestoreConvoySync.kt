package com.wellanix.app.data

import kotlin.random.Random
import kotlinx.datetime.Clock

private const val CREATE_ROOM_MAX_ATTEMPTS = 5

private const val ROOM_CODE_LENGTH = 6

/** Room-code characters without look-alikes (no 0/O, 1/I/L). */
private const val ROOM_CODE_ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"

private fun randomRoomCode(): String = buildString(ROOM_CODE_LENGTH) {
    repeat(ROOM_CODE_LENGTH) { append(ROOM_CODE_ALPHABET[Random.nextInt(ROOM_CODE_ALPHABET.length)]) }
}

private fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()

private fun friendlyFirestoreError(e: Throwable): String {
    val m = e.message.orEmpty()
    return when {
        m.contains("não existe") || m.contains("não encontrado") -> "Código de comboio não encontrado"
        m.contains("único") -> "Não foi possível gerar um código, tente de novo"
        m.contains("PERMISSION_DENIED", ignoreCase = true) -> "Sem permissão para acessar o comboio, tente novamente"
        m.contains("UNAVAILABLE", ignoreCase = true) || m.contains("network", ignoreCase = true) ->
            "Sem conexão com a internet, verifique os dados móveis"
        else -> "Não foi possível conectar ao comboio, tente novamente"
    }
}
