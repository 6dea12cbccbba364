/*
 * Runs one external command through ProcessBuilder, with extra environment variables and an
 * optional timeout, and reports the outcome as a boolean plus a message. Callers build an instance
 * with the command arguments, may call setEnv and setCommandLog, then call execute and read
 * getMessage.
 */
package kd.bos.mc.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * 执行命令帮助类
 */
public class ProcessHelper {

    /**
     * 执行命令
     */
    private String[] commands;
    /**
     * 命令执行超时时间（毫秒）
     */
    private int timeout = 0;

    /**
     * Outcome text set by execute; null until execute runs.
     */
    private String message;

    /**
     * 自定义命令日志（屏蔽可能存在的密钥等敏感信息）
     */
    private String commandLog;

    /**
     * 附加的环境变量
     */
    private Map<String, String> env = new HashMap<>();


    private static final int EXIT_CODE_SUCCESS = 0;

    private static final String RESULT_ENCODING = "gbk";

    private static final Logger LOGGER = LoggerBuilder.getLogger(ProcessHelper.class);

    private ProcessHelper() {
    }

    public ProcessHelper(String[] commands) {
        this(commands, 0);
    }

    /**
     * A timeout of 0 makes execute wait with no limit.
     */
    public ProcessHelper(String[] commands, int timeout) {
        this.commands = commands;
        this.timeout = timeout;
    }

    public String getMessage() {
        return message;
    }

    public void setCommandLog(String commandLog) {
        this.commandLog = commandLog;
    }

    /**
     * 设置环境变量
     *
     * @param key
     * @param val
     */
    public void setEnv(String key, String val) {
        env.put(key, val);
    }

    public boolean execute() {

        for (String command : commands) {
            // Any argument containing two dots, such as ../conf, rejects the whole command before
            // a process starts.
            if (command.contains("..")) {
                message = String.format(ResManager.loadKDString("存在非法的执行命令[%s]，请检查路径参数", "ProcessHelper_0", "bos-mc-core"), command);
                return false;
            }
        }

        boolean res = false;
        ProcessBuilder builder = new ProcessBuilder(commands);
        Process process = null;
        // The logged text is commandLog when set, otherwise the arguments joined by spaces, for
        // example ls -l.
        String log = StringUtils.isEmpty(commandLog) ? String.join(" ", commands) : commandLog;
        builder.environment().putAll(env);
        try {
            String err = StringUtils.getEmpty();
            process = builder.start();
            // Standard output is not reported, but it is read off so that a child writing more
            // than the pipe holds does not block.
            drain(process.getInputStream());
            if (0 != timeout) {
                // With a timeout the error stream is read off but not kept, so err stays empty and
                // a failing exit gives an IOException with empty text.
                drain(process.getErrorStream());
                boolean finished = process.waitFor(timeout, TimeUnit.MILLISECONDS);
                if (!finished) {
                    throw new TimeoutException(ResManager.loadKDString("执行命令超时", "ProcessHelper_1", "bos-mc-core"));
                }
            } else {
                // Without a timeout the error output is read to its end and decoded as gbk before
                // waiting for exit.
                try (InputStream errorStream = process.getErrorStream()) {
                    err = IOUtils.toString(errorStream, RESULT_ENCODING);
                }
                LOGGER.info(ResManager.loadKDString("执行命令返回内容：", "ProcessHelper_2", "bos-mc-core") + err);
                process.waitFor();
            }
            int exitValue = process.exitValue();
            LOGGER.info(ResManager.loadKDString("执行命令返回结果：", "ProcessHelper_3", "bos-mc-core") + exitValue);
            // A nonzero exit code becomes an IOException carrying the error output, so it is
            // handled by the same catch.
            if (EXIT_CODE_SUCCESS != exitValue) {
                throw new IOException(err);
            }
            message = ResManager.loadKDString("执行命令完成", "ProcessHelper_4", "bos-mc-core");
            res = true;
        } catch (IOException | InterruptedException | TimeoutException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            message = String.format(ResManager.loadKDString("执行命令时出错：%s", "ProcessHelper_5", "bos-mc-core"), e.getMessage());
            // Only failures write an entry, using the command text chosen above.
            Tools.addLog("mc_machine_entity",
                    ResManager.loadKDString("执行命令", "ProcessHelper_6", "bos-mc-core"),
                    log);
        } finally {
            if (null != process) {
                // Destroys the process in every case, which ends one still running after a
                // timeout.
                process.destroy();
            }
        }
        return res;
    }

    /**
     * Reads a stream of the child to its end on a daemon thread, dropping what it reads; the
     * stream ends when the child exits or is destroyed.
     */
    private static void drain(InputStream stream) {
        Thread reader = new Thread(() -> {
            try (InputStream in = stream) {
                IOUtils.consume(in);
            } catch (IOException ignored) {
                // the child was destroyed while its output was read
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

}
