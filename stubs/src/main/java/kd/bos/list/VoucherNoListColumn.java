package kd.bos.list;

/**
 * Host stand-in: a column showing the voucher numbers of the bills.
 */
public class VoucherNoListColumn extends ListColumn {
}
