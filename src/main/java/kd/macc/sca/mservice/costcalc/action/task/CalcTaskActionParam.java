/*
 * Holds the parameters of one cost calculation batch, filled from the JSON that both task classes
 * receive under the "param" key. Each field has a plain getter and setter with no checks.
 */
package kd.macc.sca.mservice.costcalc.action.task;

import java.util.List;

import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CalcTaskType;

public class CalcTaskActionParam {

	private CostCalcArgs inputArgs; // 计算参数
	private List<Object> costObjectIdList;// 成本核算对象
	/**
	 * The unabsorbed-fee task copies this into its CostCalcContext, while the plain calculation
	 * task passes the whole object on.
	 */
	private CalcTaskType taskType;
	/**
	 * Starts at 1 and batchProcess at 0, while batchCount stays 0 until a setter or the parsed
	 * JSON supplies a value.
	 */
	private int currBatchSeq =1; // 当前批次序号
	private int batchCount;// 总批次数量
	private int batchProcess = 0;// 当前批次对于总进度的占比

	public CostCalcArgs getInputArgs() {
		return inputArgs;
	}

	public void setInputArgs(CostCalcArgs inputArgs) {
		this.inputArgs = inputArgs;
	}

	public List<Object> getCostObjectIdList() {
		return costObjectIdList;
	}

	public void setCostObjectIdList(List<Object> costObjectIdList) {
		this.costObjectIdList = costObjectIdList;
	}

	public CalcTaskType getTaskType() {
		return taskType;
	}

	public void setTaskType(CalcTaskType taskType) {
		this.taskType = taskType;
	}

	public int getCurrBatchSeq() {
		return currBatchSeq;
	}

	public void setCurrBatchSeq(int currBatchSeq) {
		this.currBatchSeq = currBatchSeq;
	}

	public int getBatchCount() {
		return batchCount;
	}

	public void setBatchCount(int batchCount) {
		this.batchCount = batchCount;
	}
	

	public int getBatchProcess() {
		return batchProcess;
	}

	public void setBatchProcess(int batchProcess) {
		this.batchProcess = batchProcess;
	}
	
	
	
	
}
