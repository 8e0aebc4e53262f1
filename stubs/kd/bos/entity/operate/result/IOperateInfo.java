/*
 * Stand-in for the platform's operation message: the row (pk) and what went wrong.
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
