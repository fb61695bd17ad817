-- Tables that the program reads and writes, with the columns its SQL uses.
CREATE TABLE IF NOT EXISTS epay_cards (
    id INT AUTO_INCREMENT PRIMARY KEY,
    trans_id VARCHAR(64) NOT NULL,
    username VARCHAR(64) NOT NULL,
    provider_code VARCHAR(16) NOT NULL,
    card_code VARCHAR(64) NOT NULL,
    card_seri VARCHAR(64) NOT NULL,
    game_id INT NOT NULL,
    status INT NOT NULL DEFAULT 0,
    created_at DATETIME,
    request TEXT,
    session_id VARCHAR(64),
    requested_at DATETIME,
    response TEXT,
    response_status INT NOT NULL DEFAULT -999,
    responsed_at DATETIME,
    price INT NOT NULL DEFAULT 0,
    conversion_price INT NOT NULL DEFAULT 0
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS scratch_cards (
    game_id INT NOT NULL,
    provider_code VARCHAR(16) NOT NULL,
    price INT NOT NULL,
    conversion_price INT NOT NULL,
    PRIMARY KEY (game_id, provider_code, price)
);

CREATE TABLE IF NOT EXISTS sg_messages (
    id INT PRIMARY KEY,
    type INT NOT NULL,
    status INT NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS sg_naptien (
    username VARCHAR(64) PRIMARY KEY,
    dmoney2 BIGINT NOT NULL DEFAULT 0
);
