// Stand-in for the platform: the no-code runtime service interface (found through ServiceFactory).
package kd.bos.nocode;

public interface NoCodeRuntimeService {
    boolean isNoCodeBill(String entity);
}
