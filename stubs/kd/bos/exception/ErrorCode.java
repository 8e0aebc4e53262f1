/*
 * Stand-in for the platform's error code: a code and its message.
 */
package kd.bos.exception;

public record ErrorCode(String code, String message) {
}
