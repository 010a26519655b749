package util

/** Receives a result of type T, as TokenFetcher delivers it. */
interface Callback<T>
