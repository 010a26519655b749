package app.api

/**
 * The scanner's backend calls. None is declared yet.
 */
interface ApiService
