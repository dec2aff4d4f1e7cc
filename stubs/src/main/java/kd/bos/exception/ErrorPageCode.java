// Stand-in for the platform: error page codes.
package kd.bos.exception;

public enum ErrorPageCode {
    ERROR_403
}
