package com.wellanix.app.data

/** Which link carries convoy data: the internet (Firestore) or LoRa radio. */
enum class CommsTier { FIRESTORE, LORA }
