package kd.tdc.cadm.bussiness.application.external;

/**
 * @description:人才服务（干部履历初始化任务持有，尚无调用的成员）
 */
public class TalentService {
}
