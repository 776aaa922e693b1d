// Stand-in for the host platform's custom-parameter key.
package kd.bos.entity.param;

public class CustomParam {
}
