// Stand-in for the host platform's parameter type: what the rule store hands out and takes back.
package com.matrixone.vplm.ParameterizationInfrastructure;

public interface IXPParameter {
}
