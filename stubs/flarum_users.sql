-- Stands in for the forum's own `flarum_users` table (the forum is not installed here), as the
-- plug-in meets it: the sixteen columns its INSERT names, and no `uuid`, which /register fix adds.
CREATE TABLE IF NOT EXISTS `flarum_users` (
  `id` INT UNSIGNED NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `username` VARCHAR(100) NOT NULL UNIQUE,
  `email` VARCHAR(150) NOT NULL UNIQUE,
  `is_activated` TINYINT(1) NOT NULL DEFAULT 0,
  `password` VARCHAR(100) NOT NULL,
  `bio` TEXT NULL,
  `avatar_path` VARCHAR(100) NULL,
  `preferences` BLOB NULL,
  `join_time` DATETIME NULL,
  `last_seen_time` DATETIME NULL,
  `read_time` DATETIME NULL,
  `notifications_read_time` DATETIME NULL,
  `discussions_count` INT UNSIGNED NOT NULL DEFAULT 0,
  `comments_count` INT UNSIGNED NOT NULL DEFAULT 0,
  `flags_read_time` DATETIME NULL,
  `suspend_until` DATETIME NULL
)
