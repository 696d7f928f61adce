-- Sample game data for the README's example, for the stand-in servers of stubs/mysql-servers.sh:
-- the tables that the three programs read, for the day 2019_05_24, with a few rows each.
USE wg_lj_log;
DROP TABLE IF EXISTS money_log_2019_05_24, item_gen_log_2019_05_24, item_log_2019_05_24;
CREATE TABLE money_log_2019_05_24 (char_id BIGINT, char_name VARCHAR(64), main_currency INT, main_delta INT, alt_delta INT);
INSERT INTO money_log_2019_05_24 VALUES
    (1001, 'Alice', 2, -100, -20), (1001, 'Alice', 2, -50, 0), (1002, 'Bob', 2, -30, -40),
    (1002, 'Bob', 1, -500, -500), (1003, 'Carol', 2, 200, 10);
CREATE TABLE item_gen_log_2019_05_24 (char_id BIGINT, char_name VARCHAR(64), template_id INT, item_name VARCHAR(64), count INT, reason INT);
INSERT INTO item_gen_log_2019_05_24 VALUES
    (1001, 'Alice', 1289, 'Old A', 5, 104), (1001, 'Alice', 1291, 'Old C', 3, 104), (1002, 'Bob', 1290, 'Old B', 4, 104),
    (1002, 'Bob', 1289, 'Old A', 9, 1), (1001, 'Alice', 1268, 'New A', 2, 150), (1003, 'Carol', 1269, 'New B', 1, 150);
CREATE TABLE item_log_2019_05_24 (char_id BIGINT, template_id INT, item_name VARCHAR(64), delta INT, char_name VARCHAR(64), log_time BIGINT, reason INT);
INSERT INTO item_log_2019_05_24 VALUES
    (1001, 1289, 'Old A', -2, 'Alice', 1558670400000, 8), (1003, 1290, 'Old B', -1, 'Carol', 1558670400000, 8),
    (1002, 1290, 'Old B', -1, 'Bob', 1558670400000, 3);
USE wg_lj;
DROP TABLE IF EXISTS t_item;
CREATE TABLE t_item (id BIGINT, charId BIGINT, templateId INT, properties TEXT);
INSERT INTO t_item VALUES
    (1, 1001, 20025, '{"16":[1208]}'), (2, 1001, 20026, '{"16":[1207]}'), (3, 1002, 20028, ''),
    (4, 1002, 30000, '{"16":[1208]}');
