-- PostgreSQL: nextval_today(prefix) gives the next number of the current day for a prefix,
-- starting again from 1 each day (SeqUtils.getSeqValToday). Run once on the database.
CREATE TABLE IF NOT EXISTS seq_today (
    prefix VARCHAR(64) NOT NULL,
    day DATE NOT NULL,
    val BIGINT NOT NULL,
    PRIMARY KEY (prefix, day)
);

CREATE OR REPLACE FUNCTION nextval_today(p_prefix VARCHAR) RETURNS BIGINT AS $$
    INSERT INTO seq_today (prefix, day, val) VALUES (p_prefix, CURRENT_DATE, 1)
    ON CONFLICT (prefix, day) DO UPDATE SET val = seq_today.val + 1
    RETURNING val;
$$ LANGUAGE sql;
