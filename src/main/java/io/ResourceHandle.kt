package io

import java.io.Closeable

/**
 * A resource that must be released when the stream read from it is closed (see ClosingInputStream).
 */
interface ResourceHandle : Closeable
