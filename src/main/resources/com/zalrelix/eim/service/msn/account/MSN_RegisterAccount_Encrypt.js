// Encrypts the sign-up secrets with the key the sign-up page gave: the text
// "randomNum|password|answer" (the answer only in mode "pwdsa"), each character XORed with the
// key's characters in turn, written as four hex digits a character.
function encrypt(key, randomNum, password, answer, mode) {
    var text = randomNum + "|" + password + "|" + (mode == "pwdsa" ? answer : "");
    var out = "";
    for (var i = 0; i < text.length; i++) {
        var code = (text.charCodeAt(i) ^ key.charCodeAt(i % key.length)).toString(16);
        out += "0000".substring(code.length) + code;
    }
    return out;
}
