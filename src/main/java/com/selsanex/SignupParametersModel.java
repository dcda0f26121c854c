/*
 * Pairs a field_val with its field_parameter, both set at construction.
 */
package com.selsanex;

public class SignupParametersModel {
    public String field_val;
    public String field_parameter;

    public SignupParametersModel(String field_val, String field_parameter){
       this.field_val = field_val;
       this.field_parameter = field_parameter;
    }
}
