package tv.garverio.core.ops

import tv.garverio.core.model.Op
import tv.garverio.core.model.Prior
import tv.garverio.core.model.Sha256

/** Turns ops into executable steps, inverts them and checks their results. */
interface OpRenderer {

  /** Render one op into its executable step. */
  fun render(op: Op): Rendered

  /** Inverse of a write, from the op + its resolved [Prior]. */
  fun inverse(op: Op, prior: Prior): Op?

  /** Postcondition check over the captured [verifyOutput] text. */
  fun check(op: Op, verifyOutput: String, prior: Prior): VerifyResult

  /** A hash over every rendered step in order. */
  fun planHash(rendered: List<Rendered>): Sha256
}
