/*
 * Declares an asynchronous source of TokenResult values, set up with a Context and Executor and
 * delivering results through callbacks.
 */
package auth.token

import token.TokenResult
import android.content.Context
import util.Callback
import java.util.concurrent.Executor

 interface TokenFetcher {
     fun initialize(
         context: Context,
         executor: Executor,
         callback: Callback<TokenResult>
     )

     fun fetchToken(callback: Callback<TokenResult>)
 }
