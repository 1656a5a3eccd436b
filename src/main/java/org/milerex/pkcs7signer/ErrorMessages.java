/*
 * Holds a fixed table pairing numeric error codes with Bulgarian-language message texts for the
 * signer's failures, from unreadable files and missing command-line options to smart card, PIN,
 * PDF, time stamp and certificate validation problems. The table lives in one static array, so
 * callers read it directly without creating an instance.
 */
package org.milerex.pkcs7signer;

public final class ErrorMessages {

	public ErrorMessages() {
		super();
	}
	
	/**
	 * Each entry pairs a code with its text; codes run 1 and then 8 through 34 in ascending order,
	 * with 2 to 7 absent, so a code cannot be used as an array index (code 8 sits at index 1).
	 * Several texts carry a %1% marker, e.g. code 13 after the quoted '-file' option.
	 */
	public static TaggedString[] messages = new TaggedString[] {
		new TaggedString(1, "Системна грешка"),
		new TaggedString(8, "Не могат да бъдат прочетени всички заявени за подписване файлове"),
		new TaggedString(9, "Не всички заявени файлове са били успешно подписани"),
		new TaggedString(10, "Няма нито един файл, който да е бил успешно подписан"),
		new TaggedString(11, "Липсва потребителски идентификатор '-uid'"),
		new TaggedString(12, "Липсва файл '-file', '-filelist' или директория '-src_dir' за подписване"),		
		new TaggedString(13, "Не може да бъде открит посоченият файл '-file' (%1%) за подписване"),
		new TaggedString(14, "Не може да бъде открита посочената директория '-src_dir' (%1%) за подписване"),
		new TaggedString(15, "Не може да бъде открита посочената директория '-dst_dir' (%1%) за подписване"),
		new TaggedString(16, "Липсва конфигурационен файл (%1%)"),
		new TaggedString(17, "Не може да бъде открит нито един инсталиран карточетец"),
		new TaggedString(18, "Липсва избрана смарт карта"),
		new TaggedString(19, "Липсват зададени параметри на командния ред."),
		new TaggedString(20, "Неизвестен параметър в командния ред (%1%)"),
		new TaggedString(21, "Липсва избран сертификат за подписване"),
		new TaggedString(22, "Прекратена операция по подписване"),
		new TaggedString(23, "Не е стартирана услугата 'Smart Card' Services"),
		new TaggedString(24, "Грешка при зареждане на PKCS11 конфигурацията (%1%)"),
		new TaggedString(25, "Грешен потребителския ПИН код за достъп до смарт картата"),
		new TaggedString(26, "Възникна проблем при четене на файл (%1%)"),
		new TaggedString(27, "Файлът е с твърде голям размер(%1%)"),
		new TaggedString(28, "Не може да бъде открит посоченият файл '-filelist' (%1%)"),
		new TaggedString(29, "Не може да бъде създадена директория (%1%)"),
		new TaggedString(30, "Невалиден формат на Adobe PDF файла (%1%)"),
		new TaggedString(31, "Проблем при зареждането на частния ключ"),
		new TaggedString(32, "Няма връзка с Time Stamp сървъра (%1%)"),
		new TaggedString(33, "Не е избран метод за валидация на сертификата(crl или ocsp)"),
		new TaggedString(34, "Не е указан CRL файл")
	};
}
