package app.chat.ui

/**
 * Called with the server's message when a red packet payment fails; the pay keypad resets its PIN
 * and shows the message (see [PayPinDigitListener]).
 */
typealias PaymentErrorCallback = (String) -> Unit
