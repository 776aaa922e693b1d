// Stand-in for the host platform's parameter helper.
package kd.bos.param.service;

public interface IParameterHelperService {
    long getParamRootOrgId();
}
