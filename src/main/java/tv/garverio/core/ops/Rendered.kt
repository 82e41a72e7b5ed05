package tv.garverio.core.ops

import tv.garverio.core.model.Op
import tv.garverio.core.model.ShellLine

/**
 * One op's executable step.
 *
 * @property op The op this renders.
 * @property lines The shell lines, in execution order.
 * @property transfer An optional [Transfer] descriptor for the step.
 * @property privilege What the step is allowed to run as.
 * @property receipt The read that re-checks this step afterward, or null.
 * @property timeoutMs The step's timeout.
 * @property stdoutCap The bound on the step's output.
 */
data class Rendered(
  val op: Op,
  val lines: List<ShellLine>,
  val transfer: Transfer?,
  val privilege: Privilege,
  val receipt: Op.Read?,
  val timeoutMs: Long,
  val stdoutCap: Int,
)
