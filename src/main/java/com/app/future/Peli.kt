package com.app.future

// Datos de una película tal como los pinta la UI.
internal data class Peli(
    val id: String,
    val titulo: String,
    val fecha: String,
    val poster: String,
    val nota: String,
    val cinta: String,
    val cintaBg: Int,
    val cintaColor: Int,
    val rango: Int,
    val favorito: Boolean,
    val progreso: Float,
    val pronto: Boolean,
)
