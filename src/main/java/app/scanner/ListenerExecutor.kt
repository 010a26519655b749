package app.scanner

import java.util.concurrent.Executor

/**
 * The executor that detection listeners run on.
 */
class ListenerExecutor(private val executor: Executor) : Executor by executor
