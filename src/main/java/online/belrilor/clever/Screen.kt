/*
 * Lists the top-level screens the view model switches between.
 */
package online.belrilor.clever

enum class Screen { Welcome, TelegramWait, Home }
