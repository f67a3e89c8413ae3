package kd.bos.log.api;

/**
 * Host stand-in: the application log service.
 */
public interface ILogService {

    void addLog(AppLogInfo logInfo);
}
