package com.alvalia.drive.data

/**
 * Réponse d'estimation course : le tarif du trajet et celui de la prise en charge.
 */
data class FareReply(val fare: FareQuote?, val pickup: PickupQuote?)
