/*
 * Resumes a suspended coroutine from either an OkHttp or a Retrofit callback, turning the outcome
 * into a returned value or a thrown exception. For raw OkHttp calls only success or failure
 * matters: the response is closed and Unit is returned. For Retrofit calls, responseKind chooses
 * between a required body, an optional body and the whole Response.
 */
package app.api

import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Response
import retrofit2.HttpException
import retrofit2.Invocation
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class ContinuationCallback(
  @JvmField public val continuation: CancellableContinuation<Any?>,
  // 1: non-null body, 2: nullable body, otherwise the whole response
  @JvmField public val responseKind: Int
) : okhttp3.Callback, retrofit2.Callback<Any?> {
  override fun onResponse(call: Call, response: Response) {
    // use closes the response on every path, including the early return when the coroutine is no
    // longer active.
    response.use {
      if (!continuation.isActive) {
        return
      }
      if (response.isSuccessful) {
        continuation.resume(kotlin.Unit)
      } else {
        continuation.resumeWithException(HttpStatusException(response.code))
      }
    }
  }

  override fun onFailure(call: Call, e: IOException) {
    if (continuation.isActive) {
      continuation.resumeWithException(e)
    }
  }

  override fun onResponse(call: retrofit2.Call<Any?>, response: retrofit2.Response<Any?>) {
    when (responseKind) {
      1 -> if (response.isSuccessful) {
        val body = response.body()
        if (body == null) {
          // Retrofit tags each request it builds with an Invocation. The error message uses it to
          // name the service and method.
          val invocation = call.request().tag(Invocation::class.java)!!
          val service = invocation.service()
          val e = KotlinNullPointerException(
            "Response from " + service.name + "." + invocation.method().name +
              " was null but response body type was declared as non-null"
          )
          continuation.resumeWithException(e)
        } else {
          continuation.resume(body)
        }
      } else {
        continuation.resumeWithException(HttpException(response))
      }
      2 -> if (response.isSuccessful) {
        continuation.resume(response.body())
      } else {
        continuation.resumeWithException(HttpException(response))
      }
      else -> continuation.resume(response)
    }
  }

  override fun onFailure(call: retrofit2.Call<Any?>, t: Throwable) {
    continuation.resumeWithException(t)
  }
}
