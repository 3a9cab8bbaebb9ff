/*
 * Recomputes each detail row's tmpamt in a group as the first row's qty times that row's
 * amount_sub, rounded HALF_UP to amtScale. Example: 3 × 1.2345 = 3.7035, stored as 3.70 at scale
 * 2. Rows are buffered, and tail-difference adjustment runs only when the first row's datatype_sub
 * is non-empty. All rows are then emitted.
 */
package kd.macc.sca.mservice.costcalc.action;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

import org.apache.commons.lang3.StringUtils;

/**
 * 按分组重新计算明细行金额，并对来自有效分录的明细行进行尾差调整。
 */
public class MatCalcTailDiffFunction extends GroupReduceFunction{
	/**
	 * Decimal places used both for rounding tmpamt and by the tail-difference adjustment.
	 */
	private int amtScale = 0;
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public RowMeta getResultRowMeta() {
		// The output layout equals the input layout, so tmpamt must already be a source field.
		return getSourceRowMeta();
	}

	public MatCalcTailDiffFunction(int amtScale) {
		this.amtScale = amtScale;

	}

	@Override
	public void reduce(Iterable<RowX> iter, Collector col) {
		// Rows are kept so the adjustment can act on the whole group before any row is collected.
		List<RowX> allRowX = Lists.newArrayList();
		boolean isFromEffect = true;
		BigDecimal qty = BigDecimal.ZERO;
		int i = 0;
		for (RowX rowX : iter) {
			allRowX.add(rowX);
			if (i == 0) {
				// 校验数据类型是否为空
				if (StringUtils.isEmpty(rowX.getString(getSourceRowMeta().getFieldIndex("datatype_sub")))) {
					// 设置为 false，原材料明细行来自于投料聚合行（即原材料聚合行），后续不进行尾差调整
					isFromEffect = false;
				}
				// 取针对每一个分组key的第一条数据中实际投料数量作为总数量
				qty = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("qty"));
			}

			// 取已计算的明细行的基本单位标准单价
			BigDecimal stdPrice = rowX.getBigDecimal(getResultRowMeta().getFieldIndex("amount_sub"));
			// 重新进行金额计算
			rowX.set(getResultRowMeta().getFieldIndex("tmpamt"),
					qty.multiply(stdPrice).setScale(amtScale, RoundingMode.HALF_UP));
			// The counter limits the flag and qty reads to the first row of the group.
			i++;
		}

		// rowlist为无效数据则不进行做尾差处理
		if (isFromEffect) {
			StdCostCalcHelper.effectTailDiff(qty, Lists.newArrayList(allRowX.toArray()), amtScale,
					"datatype_sub", "subelement_sub", "amount_sub", "tmpamt",
					getSourceRowMeta());
		}

		// Collection happens after the adjustment, so emitted rows carry the adjusted amounts.
		for (RowX rowX : allRowX) {
			col.collect(rowX);
		}

	}

}
