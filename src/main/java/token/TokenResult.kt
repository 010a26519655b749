package token

/** What a TokenFetcher delivers to its callback. */
class TokenResult
