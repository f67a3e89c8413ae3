package kd.bos.algo;

/**
 * Host stand-in: how DataSet.join pairs the rows of two data sets. INNER keeps only the pairs
 * whose join keys are equal.
 */
public enum JoinType {
    INNER
}
