/* Stand-in for the Heytap (OPPO) push SDK's result callback, which is not served: the answer to register. */
package com.heytap.msp.push.callback

interface ICallBackResultService {
  fun onRegister(responseCode: Int, registerID: String?)
}
