/*
 * Fills a loaded resource message with arguments through String.format.
 */
package kd.mpscmm.msbd.reserve.common.util;

/**
 * 资源文本工具：把已加载的资源文本与参数拼成最终提示信息。
 */
public class ResUtil {

    /**
     * 格式化资源文本。
     * @param msg 已加载的资源文本，占位符为 String.format 的写法，如 %1$s
     * @param resKey 资源标识，不参与输出
     * @param args 参数，没有参数时原样返回 msg
     * @return 格式化后的文本
     */
    public static String formatMsg(String msg, String resKey, Object... args) {
        // Without arguments, the text is never passed to String.format, so a literal percent sign
        // in it stays as written.
        if (args.length == 0) {
            return msg;
        }
        // Extra arguments without a matching placeholder are ignored by String.format.
        return String.format(msg, args);
    }
}
