/*
 * Unchecked exception that carries a string code, which also becomes its message.
 */
package online.belrilor.clever.api

class ApiException(val code: String) : RuntimeException(code)
